package com.zalrazo.battery.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring with a progress arc (setProgress, 0 to 100) and a sweeping arc while startRotate runs. Each
 * of the count steps is one turn lasting the set duration: onItemStart(i), the turn with
 * onRotateProgress, onItemEnd(i), onRotateStep(i + 1); after the last step onRotateEnd.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private long duration = 1000;
    private int progress;
    /** Angle of the sweeping arc, or -1 while not rotating. */
    private float angle = -1;
    private ValueAnimator animator;
    private OnRotateEndListener listener;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Length of one turn, in milliseconds. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setOnRotateEndListener(OnRotateEndListener listener) {
        this.listener = listener;
    }

    public void startRotate(int count) {
        stopRotate();
        if (count <= 0) {
            if (listener != null) listener.onRotateEnd();
            return;
        }
        rotateStep(0, count);
    }

    private void rotateStep(final int step, final int count) {
        if (listener != null) listener.onItemStart(step);
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            if (listener != null) listener.onRotateProgress((int) ((step + angle / 360f) * 100 / count));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onItemEnd(step);
                    listener.onRotateStep(step + 1);
                }
                if (step + 1 < count) {
                    rotateStep(step + 1, count);
                } else {
                    angle = -1;
                    invalidate();
                    if (listener != null) listener.onRotateEnd();
                }
            }
        });
        animator.start();
    }

    /** Stops a running rotation without further callbacks. */
    private void stopRotate() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        angle = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRotate();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 6 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        ring.set(left, top, left + size, top + size);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x40FFFFFF);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFFFFFFFF);
        if (progress > 0) canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
        if (angle >= 0) canvas.drawArc(ring, angle - 90, 60, false, paint);
    }

    /**
     * Each user overrides only the calls it needs; onRotateEnd is the one every user takes.
     */
    public interface OnRotateEndListener {
        void onRotateEnd();

        default void onItemStart(int position) {
        }

        default void onItemEnd(int position) {
        }

        /** Progress of the whole run, 0 to 100. */
        default void onRotateProgress(int progress) {
        }

        /** Steps finished so far. */
        default void onRotateStep(int step) {
        }
    }
}
