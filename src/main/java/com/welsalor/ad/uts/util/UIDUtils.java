package com.welsalor.ad.uts.util;

import android.content.Context;
import android.provider.Settings;

public class UIDUtils {

    /**
     * The device id of every report: Settings.Secure.ANDROID_ID, or "" when the device has none.
     */
    public static String readDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
