/*
 * Taps go through performClick, which flips the checked state at once and animates the thumb
 * position from wherever it currently is over 200 ms, while onDraw derives both thumb place and
 * track colour from that position alone. The checked field and the position can therefore disagree
 * while a slide runs. setChecked and a new tap both cancel any running slide so that only one
 * animator ever writes the position.
 */
package com.zalrazo.battery.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off slide switch: a rounded track with a round thumb. A tap flips it, slides the thumb and
 * tells the listener; setChecked moves the thumb at once and tells nobody.
 */
public class MySliderButton extends View {
    private static final int COLOR_ON = 0xFF4CAF50;
    private static final int COLOR_OFF = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    /** Thumb place from 0 (off, left) to 1 (on, right). */
    private float position;
    private ValueAnimator animator;
    private OnChangedListener listener;

    public MySliderButton(Context context) {
        this(context, null);
    }

    public MySliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        // Cancelling first stops a running slide from later overwriting the position set here.
        if (animator != null) animator.cancel();
        this.checked = checked;
        position = checked ? 1f : 0f;
        invalidate();
    }

    public boolean getChecked() {
        return checked;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        checked = !checked;
        if (animator != null) animator.cancel();
        // Starting from the current position lets a tap during a slide reverse it smoothly: at 0.3
        // the thumb heads back from 0.3 to 0.
        animator = ValueAnimator.ofFloat(position, checked ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            position = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
        // The listener hears the new state while the thumb is still moving.
        if (listener != null) listener.onChanged(this, checked);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // A 48 by 26 dp default applies unless the parent's spec decides; at density 2 that is 96
        // by 52 px.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (26 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float radius = h / 2f;
        track.set(0, 0, getWidth(), h);
        // The colour changes when the thumb passes halfway, not when checked flips.
        paint.setColor(position > 0.5f ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        // The centre runs from radius to width minus radius: with 96 by 52 px, from 26 to 70.
        float cx = radius + (getWidth() - h) * position;
        canvas.drawCircle(cx, radius, radius - 2 * getResources().getDisplayMetrics().density, paint);
    }

    public interface OnChangedListener {
        void onChanged(MySliderButton view, boolean checked);
    }
}
