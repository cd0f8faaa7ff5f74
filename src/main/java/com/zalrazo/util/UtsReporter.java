/*
 * Builds analytics reports from device fields and the caller's stage data and sends them as
 * allowed by the uts_switch preference. While the switch is empty, reports are queued in memory.
 * pushOfflineInfo later sends the queued reports if the switch is "true" and clears the queue
 * either way. Only the string "true" turns sending on.
 */
package com.zalrazo.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welsalor.ad.uts.util.UIDUtils;
import com.zalrazo.uts.UtsUploader;
import com.zalrazo.uts.config.UtsRequestHolder;
import com.zalrazo.uts.model.UtsRequest;

import java.util.ArrayList;

public class UtsReporter {
    // reports queued while the uts switch is not yet known
    private static ArrayList<UtsRequest> pendingReports = new ArrayList<UtsRequest>();
    /**
     * Read again from preferences on each call. It is kept in a static field only between those
     * reads.
     */
    private static String utsSwitch;

    /**
     * Fills the shared UtsRequestHolder step by step. stageId goes into data slot 1, and dataSlot1
     * and dataSlot2 go into slots 2 and 3. A null apkInfo or adInfo leaves whatever the holder
     * already had.
     */
    public static void report(Context context, String stageId, String dataSlot1, String dataSlot2, UtsRequest.ApkInfo apkInfo, UtsRequest.AdInfo adInfo, int stepId) {
        String userId = UIDUtils.readDeviceId(context);
        UtsRequestHolder.setUserId(userId);
        UtsRequestHolder.setPid(context.getPackageName());
        UtsRequestHolder.setAndroidVersion(DeviceInfo.getSdkVersion());
        UtsRequestHolder.setManufacturer(DeviceInfo.getManufacturer());
        UtsRequestHolder.setVersionCode("" + DeviceInfo.getVersionCode(context));
        UtsRequestHolder.setStepId("" + stepId);
        UtsRequestHolder.setDataSlot1(stageId);
        UtsRequestHolder.setDataSlot2(dataSlot1);
        UtsRequestHolder.setDataSlot3(dataSlot2);
        if (apkInfo != null) {
            UtsRequestHolder.setApk(apkInfo);
        }

        if (adInfo != null) {
            UtsRequestHolder.setAd(adInfo);
        }

        utsSwitch = (String) PrefsHelper.getInstance(context).get("uts_switch", "");
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        // Serialising to JSON and parsing it back gives a new UtsRequest object. Later changes to
        // the holder therefore do not change a report that has been queued.
        UtsRequest report = gson.fromJson(gson.toJson(UtsRequestHolder.buildRequest()), UtsRequest.class);

        // An empty switch means it is not yet known, so the report waits in pendingReports. A
        // known switch other than "true" drops the report.
        if (utsSwitch == null || TextUtils.isEmpty(utsSwitch)) {
            pendingReports.add(report);
        } else {
            if (isSwitchOn(utsSwitch)) {
                String ip = (String) PrefsHelper.getInstance(context).get("uts_ip", "");
                ip = TextUtils.isEmpty(ip) ? "0.0.0.0" : ip;
                report.setIp(ip);
                UtsUploader.getInstance().upload(report, context);
            }
        }
    }

    /**
     * Reads the IP and the switch once, then uploads each queued report with that IP only when the
     * switch is "true".
     */
    public static void pushOfflineInfo(Context context) {
        if (pendingReports == null) {
            return;
        }

        Log.e("tag", "push offline info size" + pendingReports.size());
        String ip = (String) PrefsHelper.getInstance(context).get("uts_ip", "");
        ip = TextUtils.isEmpty(ip) ? "0.0.0.0" : ip;

        utsSwitch = (String) PrefsHelper.getInstance(context).get("uts_switch", "");
        for (int i = 0; i < pendingReports.size(); i++) {
            if (isSwitchOn(utsSwitch)) {
                UtsRequest report = pendingReports.get(i);
                report.setIp(ip);
                UtsUploader.getInstance().upload(report, context);
            }
        }
        // The queue is cleared even when nothing was sent, so reports queued while the switch was
        // off are discarded.
        pendingReports.clear();
    }

    private static boolean isSwitchOn(String utsSwitch) {
        return "true".equals(utsSwitch);
    }
}
