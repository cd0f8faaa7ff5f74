/*
 * Reacts to two broadcasts. On ACTION_BOOT_COMPLETED it starts the battery service. On the
 * optimize action it collapses the status bar and opens OptimizeActivity in a new task. Any other
 * action is logged and ignored.
 */
package com.zalrazo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalrazo.battery.presenter.HomePresenter;

import java.lang.reflect.Method;

public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoStartReceiver", "onReceive");
        // The two action checks are independent ifs, but an intent has only one action, so at most
        // one branch runs.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            context.startService(new Intent(context, HomePresenter.BatteryService.class));
        }

        if (intent.getAction().equals("com.zalrazo.superbattery.OPEN_OPTIMIZE")) {
            Log.d("AutoStartReceiver", "in method");
            collapseStatusBar(context);
            Intent optimizeIntent = new Intent(context, OptimizeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            optimizeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(optimizeIntent);
        }
    }

    /**
     * 收起通知栏
     */
    public static void collapseStatusBar(Context context) {
        // The status bar service is not public API, so its collapse method is looked up by
        // reflection. Any failure, such as a missing method, is only printed and does not stop the
        // activity launch that follows.
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method method;
            // API 16 and below name the method collapse; later levels name it collapsePanels.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                method = statusBarService.getClass().getMethod("collapse");
            } else {
                method = statusBarService.getClass().getMethod("collapsePanels");
            }
            method.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
