package com.zalrazo.battery.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Container whose tap plays a ripple from the touch point; the listener runs once the ripple has
 * ended, not on the tap itself. Taps during a running ripple are ignored.
 */
public class RippleView extends RelativeLayout {
    private static final long RIPPLE_DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener listener;
    private ValueAnimator animator;
    private float touchX = -1, touchY = -1;
    private float fraction;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A RelativeLayout skips onDraw and dispatchDraw work unless told otherwise.
        setWillNotDraw(false);
        setClickable(true);
        paint.setColor(0x33000000);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (animator != null && animator.isRunning()) return handled;
        // A click without a touch (keyboard, accessibility) ripples from the centre.
        if (touchX < 0) {
            touchX = getWidth() / 2f;
            touchY = getHeight() / 2f;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fraction = 0;
                touchX = touchY = -1;
                invalidate();
                if (listener != null) listener.onComplete(RippleView.this);
            }
        });
        animator.start();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (fraction <= 0) return;
        // The circle grows to the view's diagonal while it fades out.
        float maxRadius = (float) Math.hypot(getWidth(), getHeight());
        paint.setAlpha((int) (0x33 * (1 - fraction)));
        canvas.drawCircle(touchX, touchY, maxRadius * fraction, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A ripple cut short by leaving the window is dropped without calling the listener.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        fraction = 0;
        touchX = touchY = -1;
        super.onDetachedFromWindow();
    }

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }
}
