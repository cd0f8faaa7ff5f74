package com.zalrazo.uts.config;

import com.zalrazo.uts.model.UtsRequest;

/**
 * The one shared report being filled. A value stays until it is set again, so apk and ad info
 * carry over to later reports that set none.
 */
public class UtsRequestHolder {
    private static UtsRequest request = new UtsRequest();

    public static void setUserId(String userId) {
        request.userId = userId;
    }

    public static void setPid(String pid) {
        request.pid = pid;
    }

    public static void setAndroidVersion(String androidVersion) {
        request.androidVersion = androidVersion;
    }

    public static void setManufacturer(String manufacturer) {
        request.manufacturer = manufacturer;
    }

    public static void setVersionCode(String versionCode) {
        request.versionCode = versionCode;
    }

    public static void setStepId(String stepId) {
        request.stepId = stepId;
    }

    public static void setDataSlot1(String dataSlot1) {
        request.dataSlot1 = dataSlot1;
    }

    public static void setDataSlot2(String dataSlot2) {
        request.dataSlot2 = dataSlot2;
    }

    public static void setDataSlot3(String dataSlot3) {
        request.dataSlot3 = dataSlot3;
    }

    public static void setApk(UtsRequest.ApkInfo apk) {
        request.apk = apk;
    }

    public static void setAd(UtsRequest.AdInfo ad) {
        request.ad = ad;
    }

    /**
     * The shared object itself, not a copy; UtsReporter copies it before queueing.
     */
    public static UtsRequest buildRequest() {
        return request;
    }
}
