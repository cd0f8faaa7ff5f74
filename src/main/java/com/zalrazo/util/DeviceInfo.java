/*
 * Collects device fields for reports, returning 0 or "" instead of throwing when a lookup fails.
 */
package com.zalrazo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    public static int getVersionCode(Context ctx) {
        // Stays 0 if the package lookup throws.
        int v = 0;
        try {
            v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception ex) {
        }
        return v;
    }

    public static String getManufacturer() {
        String manufacturer = "";
        try {
            manufacturer = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
        }
        return manufacturer;
    }

    public static String getSdkVersion() {
        String sdkVersion = "";
        try {
            // Build.VERSION.SDK is the API level as a string, for example "28".
            sdkVersion = android.os.Build.VERSION.SDK;
        } catch (Exception ex) {
        }
        return sdkVersion;
    }
}
