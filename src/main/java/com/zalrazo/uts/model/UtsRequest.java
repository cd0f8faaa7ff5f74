package com.zalrazo.uts.model;

/**
 * One battery report, posted as JSON under these field names.
 */
public class UtsRequest {
    public String userId;
    public String pid;
    public String androidVersion;
    public String manufacturer;
    public String versionCode;
    public String stepId;
    public String dataSlot1;
    public String dataSlot2;
    public String dataSlot3;
    public ApkInfo apk;
    public AdInfo ad;
    private String ip;

    /**
     * The device's address as the report server saw it, "0.0.0.0" when unknown.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * An app the report is about.
     */
    public static class ApkInfo {
    }

    /**
     * An ad the report is about.
     */
    public static class AdInfo {
    }
}
