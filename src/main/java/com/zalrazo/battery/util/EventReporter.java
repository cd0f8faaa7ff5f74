/*
 * Wraps two event-sending calls: one sends a prepared SendInfo and swallows its failure, and the
 * other reports a named event under the fixed category Battery.
 */
package com.zalrazo.battery.util;

import android.content.Context;

import com.zalrazo.util.UtsReporter;
import com.welsalor.ad.uts.RushException;
import com.welsalor.ad.uts.UtsApi;
import com.welsalor.ad.uts.model.SendInfo;

public class EventReporter {
    /**
     * Send failures are passed to printStackTrace and not thrown to the caller.
     */
    public static void sendUtsEvent(SendInfo info) {
        try {
            UtsApi.sendEvent(info);
        } catch (RushException e) {
            e.printStackTrace();
        }
    }

    /**
     * params is passed through unchanged; the two nulls and 2000 are the same on every call.
     */
    public static void reportBatteryEvent(Context context, String eventName, String params) {
        UtsReporter.report(context, "Battery", eventName, params, null, null, 2000);
    }
}
