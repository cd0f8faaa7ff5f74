package com.zalrazo.battery.util;

import android.content.Context;

import com.zalrazo.util.UtsReporter;

/**
 * The app's own tracker. Screens and events go to UtsReporter through EventReporter, which queues
 * them until the report switch is known.
 */
public class Analytics {
    private static Analytics instance;
    private Context context;

    private Analytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    /**
     * Reports the screen named by the string resource as shown.
     */
    public void trackScreen(int screenName) {
        EventReporter.reportBatteryEvent(context, context.getString(screenName), "show");
    }

    /**
     * Reports the action named by the string resource with its label, e.g. the app name.
     */
    public void trackEvent(int action, String label) {
        EventReporter.reportBatteryEvent(context, context.getString(action), label);
    }

    public void logEvent(String name, String params) {
        EventReporter.reportBatteryEvent(context, name, params);
    }

    /**
     * Sends what is queued. Queued reports are sent only when the switch is "true", and dropped
     * otherwise.
     */
    public void flush() {
        UtsReporter.pushOfflineInfo(context);
    }
}
