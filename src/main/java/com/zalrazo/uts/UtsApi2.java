package com.zalrazo.uts;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.offline.OfflineUploadService;
import com.zalrazo.util.PrefsHelper;
import com.zalrazo.util.UtsReporter;
import com.zalrazo.uts.rx.UtsClient;

/**
 * Starts the battery reports: until the server's switch is known they are queued by UtsReporter.
 */
public class UtsApi2 {
    private static Context sContext;

    /**
     * Keeps the context and asks the server in the background for the switch and this device's
     * address. Once they are stored as "uts_switch" and "uts_ip", the queued reports are pushed on
     * the main thread and OfflineUploadService sends the stored ones. A failed request leaves the
     * reports queued.
     */
    public static void init(Context context) {
        sContext = context;
        new UtsClient().requestSwitch()
                .observeOn(SchedulerConfig.SCHEDULER)
                .subscribe(answer -> {
                    PrefsHelper prefs = PrefsHelper.getInstance(sContext);
                    prefs.put("uts_switch", text(answer, "switch"));
                    prefs.put("uts_ip", text(answer, "ip"));
                    UtsReporter.pushOfflineInfo(sContext);
                    sContext.startService(new Intent(sContext, OfflineUploadService.class));
                }, error -> Log.e("UtsApi2", "switch request failed: " + error.getMessage()));
    }

    /**
     * "" for a missing or null member, so a switch never answered stays unknown.
     */
    private static String text(JsonObject answer, String name) {
        JsonElement value = answer.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
