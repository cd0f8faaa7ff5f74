/*
 * Fades a toolbar background in and the scrolled view out as the scroll offset y moves across the
 * distance between their bottoms. A status bar view is hidden or shown depending on the fade
 * direction. The last alpha is kept in a static field shared by all calls.
 */
package com.zalrazo.battery.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ToolbarFader {
    private static final String TAG = "ToolbarFader";

    private static float lastAlpha;

    public static void fadeByScroll(
            Context appContext,
            View scrolledView,
            View toolbarCompatView,
            View statusBarView,
            int colorId,
            int y
    ) {
        float maxTranslation = scrolledView.getBottom() - toolbarCompatView.getBottom();
        // With a 400 px range, y 100 gives (400 - 100) / 400 = 0.75 and so alpha 0.25; any y at or
        // beyond 400 clamps to alpha 1.
        float alpha = (maxTranslation - y) / maxTranslation;
        alpha = 1 - Math.max(alpha, 0f);
        // A zero range at y 0 gives 0 / 0; that is the top of the scroll, alpha 0.
        if (Float.isNaN(alpha)) alpha = 0f;
        // A rising alpha hides the status bar; a steady or falling alpha shows it only once alpha
        // drops below 0.2.
        if (lastAlpha < alpha) {
            if (null != statusBarView) {
                statusBarView.setVisibility(View.INVISIBLE);

            }
        } else {
            if (null != statusBarView && alpha < 0.2f) {
                statusBarView.setVisibility(View.VISIBLE);
            }
        }
        lastAlpha = alpha;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setViewsAlpha(alpha, appContext.getResources().
                    getColor(colorId, null), toolbarCompatView);
        } else {
            setViewsAlpha(alpha, appContext.getResources().
                    getColor(colorId), toolbarCompatView);
        }

        // the scrolled view and status bar fade opposite to the toolbar
        float inverse = 1 - alpha;
        ViewCompat.setAlpha(scrolledView, inverse);
        if (null != statusBarView) {
            ViewCompat.setAlpha(statusBarView, inverse * 2f);
        }
    }

    /**
     * Keeps the colour's red, green and blue values and sets its alpha to alpha * 255, truncated,
     * so 0.25 gives 63.
     */
    public static void setViewsAlpha(float alpha, int color, View... views) {
        for (View v : views) {
            v.setBackgroundColor(
                    Color.argb(
                            (int) (alpha * 255),
                            Color.red(color),
                            Color.green(color),
                            Color.blue(color)
                    )
            );
        }
    }
}
