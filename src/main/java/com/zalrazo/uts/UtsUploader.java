package com.zalrazo.uts;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrazo.util.PrefsHelper;
import com.zalrazo.uts.model.UtsRequest;
import com.zalrazo.uts.rx.UtsClient;

/**
 * Posts reports. A report that cannot be sent is kept in "offline_log" for OfflineUploadService.
 */
public class UtsUploader {
    private static UtsUploader instance;
    private UtsClient client = new UtsClient();
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static synchronized UtsUploader getInstance() {
        if (instance == null) {
            instance = new UtsUploader();
        }
        return instance;
    }

    /**
     * Posts in the background. When the post fails or is not answered OK, the JSON is appended to
     * "offline_log" followed by the "|||" separator.
     */
    public void upload(UtsRequest request, Context context) {
        final String json = gson.toJson(request);
        client.reportInfo(json).subscribe(sent -> {
            if (!sent) {
                keepOffline(context, json);
            }
        }, error -> {
            Log.e("UtsUploader", error.getMessage() + "");
            keepOffline(context, json);
        });
    }

    /**
     * Synchronized so that two failures at once cannot both read the old log and lose one entry.
     */
    private static synchronized void keepOffline(Context context, String json) {
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        prefs.put("offline_log", prefs.get("offline_log", "") + json + "|||");
    }
}
