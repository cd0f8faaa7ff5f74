/*
 * Runs as a short-lived service that lays a full-screen translucent guide view over other apps.
 * onCreate adds the overlay and starts a five-second timer. Either the timer or a tap on the
 * overlay calls stopSelf. onDestroy then removes the view and cancels the timer. Starting the
 * service again while it is alive does not show a second overlay, because the overlay is only
 * created in onCreate.
 */
package com.zalrazo.battery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.welsalor.battery.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Shows the accessibility guide as an overlay and stops itself after five
 * seconds or when the overlay is tapped.
 */
public class AccessibilityGuideService extends Service {

    public static Intent createIntent(Context context) {
        return new Intent(context, AccessibilityGuideService.class);
    }

    /**
     * Set in showOverlay and removed in hideOverlay. It must stay the same instance so that
     * removeView finds the view that was added.
     */
    private View overlayView;
    /**
     * Created in onCreate and cancelled in onDestroy, so its thread does not outlive the service.
     */
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        showOverlay();
        timer = new Timer();
        // The task runs on the Timer's own thread. When the five seconds pass, it stops the
        // service and so triggers onDestroy.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSelf();
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideOverlay();

        // Cancelling also covers the case where a tap stopped the service before the five seconds
        // passed.
        timer.cancel();
    }

    private void showOverlay() {
        int type;
        // Chooses the overlay window type by API level. API 26 and later use
        // TYPE_APPLICATION_OVERLAY. API 18 to 25 use TYPE_TOAST. Older levels use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The flags keep the overlay from taking focus and let touches outside it pass to the
        // windows below. PixelFormat.TRANSLUCENT lets those windows show through its transparent
        // areas.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = LayoutInflater.from(this).inflate(R.layout.view_accessibility_guide, null);
        overlayView.setOnClickListener(v -> stopSelf());
        // Adding the view before filling its text views is allowed; the text is set on the
        // attached view.
        windowManager.addView(overlayView, params);

        ((AppCompatTextView) overlayView.findViewById(R.id.text_tutorial_1))
                .setText(getString(R.string.power_optimize_accessibility_overlay_line1,
                        getString(com.aiming.mdt.R.string.app_name)));
        ((AppCompatTextView) overlayView.findViewById(R.id.text_tutorial_2))
                .setText(getString(R.string.power_optimize_accessibility_overlay_line2));
        ((AppCompatTextView) overlayView.findViewById(R.id.text_app_name))
                .setText(com.aiming.mdt.R.string.app_name);
    }

    private void hideOverlay() {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
