/*
 * Keeps one process-wide, full-screen overlay window on top of other apps. show attaches a new
 * view through the application context's window manager. The setters pass the app icon, name,
 * counts, progress, delay and stop callback on to that view, and do nothing while no view is held.
 * dismiss detaches the view and drops the reference. show has to run before the setters for them
 * to have any effect.
 */
package com.zalrazo.battery;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.zalrazo.battery.view.OptimizeFloatView;

public class OverlayManager {


    /**
     * Created eagerly, so getInstance just hands back the same object on every thread.
     */
    private static OverlayManager instance = new OverlayManager();

    public synchronized static OverlayManager getInstance() {
        return instance;
    }

    private WindowManager windowManager;
    private OptimizeFloatView overlayView;

    public void show(Context context) {

        Context applicationContext = context.getApplicationContext();
        windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams();
        // The overlay window type depends on the platform level. Android 8.0 and later require
        // TYPE_APPLICATION_OVERLAY for app overlays, and older releases use toast or system-alert
        // windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // MATCH_PARENT in both directions, anchored at the top-start corner, makes the overlay
        // cover the whole screen.
        wmLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmLayoutParams.format = PixelFormat.RGBA_8888;
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmLayoutParams.gravity = Gravity.START | Gravity.TOP;
        overlayView = new OptimizeFloatView(context);
        windowManager.addView(overlayView, wmLayoutParams);
    }

    public void setAppIcon(Drawable icon) {
        if (overlayView != null) {
            overlayView.setOptimizeAppIcon(icon);
        }
    }

    public void setAppName(String name) {
        if (overlayView != null) {
            overlayView.setOptimizeAppName(name);
        }
    }

    public void setDescription(int app, int total) {
        if (overlayView != null) {
            overlayView.setDescription(app, total);
        }
    }

    public void setLevel(int level) {
        if (overlayView != null) {
            overlayView.setProgress(level);
        }
    }

    public void setDelayTime(long time) {
        if (overlayView != null) {
            overlayView.setDelayTime(time);
        }
    }

    public void setStopCallback(OptimizeFloatView.StopCallBack callback) {
        if (overlayView != null) {
            overlayView.setStopCallBack(callback);
        }
    }

    public void dismiss() {
        if (windowManager != null) {
            // removeView throws if the view isn't attached. Swallowing the exception lets dismiss
            // run even when show never attached anything.
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                // overlay view may not have been added to the window manager
            }
        }
        // Clearing the reference turns every setter into a no-op until show is called again.
        overlayView = null;
    }

}
