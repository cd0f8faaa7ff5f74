package com.zalrazo.battery.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Bubbles rising from the bottom and fading as they go, shown while charging. The host decides
 * visibility; while hidden nothing is redrawn.
 */
public class BubbleLayout extends FrameLayout {
    private static final int BUBBLES = 12;
    private static final long CYCLE = 4000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Per bubble: horizontal place and risen share of the height (0 to 1), size in dp, speed. */
    private final float[] xs = new float[BUBBLES], rises = new float[BUBBLES];
    private final float[] radii = new float[BUBBLES], speeds = new float[BUBBLES];
    private ValueAnimator animator;
    private long lastFrame;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xFFFFFFFF);
        Random random = new Random();
        for (int i = 0; i < BUBBLES; i++) {
            xs[i] = 0.1f + 0.8f * random.nextFloat();
            rises[i] = random.nextFloat();
            radii[i] = 2 + 5 * random.nextFloat();
            speeds[i] = 0.6f + 0.8f * random.nextFloat();
        }
    }

    /** Starts the endless rise; further calls while it runs change nothing. */
    public void startBubbles() {
        if (animator != null && animator.isRunning()) return;
        // The animator only paces the frames; the bubbles move by the time between them.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        lastFrame = AnimationUtils.currentAnimationTimeMillis();
        animator.addUpdateListener(a -> {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Each bubble climbs its speed times the height per cycle, then starts again at 0.
            for (int i = 0; i < BUBBLES; i++) {
                rises[i] = (rises[i] + speeds[i] * (now - lastFrame) / CYCLE) % 1f;
            }
            lastFrame = now;
            if (isShown()) invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null) return;
        float density = getResources().getDisplayMetrics().density;
        int h = getHeight();
        for (int i = 0; i < BUBBLES; i++) {
            float rise = rises[i];
            paint.setAlpha((int) (160 * (1 - rise)));
            canvas.drawCircle(xs[i] * getWidth(), h - rise * h, radii[i] * density, paint);
        }
    }
}
