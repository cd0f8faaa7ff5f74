// Stand-in for the ad SDK's entry point, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdtAds {

    /** Answers the callback on the main looper, as an SDK finishing its set-up would. */
    public static void init(Context context, String appKey, final Callback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
