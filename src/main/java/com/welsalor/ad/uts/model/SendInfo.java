/*
 * Holds one ad event record that is sent to the server as JSON and kept in local storage while
 * unsent. The seven-argument constructor builds a fresh event: it fills the device, app and timing
 * fields itself and gives the event a random UUID as event_id, which DBManager uses as the row
 * key. The thirteen-argument constructor rebuilds a record exactly as stored, with no lookups.
 * Gson serializes the private fields under their own names, so these field names become the JSON
 * keys.
 */
package com.welsalor.ad.uts.model;

import android.os.Build;

import com.welsalor.ad.uts.UtsApi;
import com.welsalor.ad.uts.util.UIDUtils;
import com.zalrazo.util.DeviceInfo;

import java.util.UUID;

/**
 * 发送的数据模型类
 */

public class SendInfo {

    /**
     * Device identifier read through UIDUtils when an event is created.
     */
    private String user_id;
    private String channel;
    /**
     * Platform SDK level as text, e.g. 28 becomes "28".
     */
    private String android;
    /**
     * Package name of the host app.
     */
    private String pid;
    /**
     * App version code from DeviceInfo, kept as a string.
     */
    private String v_code;
    /**
     * Creation time in epoch milliseconds, set by the short constructor.
     */
    private long time;
    /**
     * Random UUID; DBManager matches rows on it, so it identifies one event across update, delete
     * and resend.
     */
    private String event_id;
    private String ad_source;
    private String ad_postion;
    private String ad_id;
    private String ad_type;
    private String ad_event;
    /**
     * Supplied by the caller, unlike time, which the short constructor sets itself.
     */
    private long ad_time;

    public SendInfo(String channel, String ad_source, String ad_postion, String ad_id,
                    String ad_type, String ad_event, long ad_time) {
        this.channel = channel;
        this.ad_source = ad_source;
        this.ad_postion = ad_postion;
        this.ad_id = ad_id;
        this.ad_type = ad_type;
        this.ad_event = ad_event;
        this.ad_time = ad_time;
        // Each value below is taken from the environment at construction, so the record reflects
        // the device and app when the event was created, not when it is sent.
        user_id = UIDUtils.readDeviceId(UtsApi.getContext());
        android = "" + Build.VERSION.SDK_INT;
        pid = UtsApi.getContext().getPackageName();
        v_code = "" + DeviceInfo.getVersionCode(UtsApi.getContext());
        time = System.currentTimeMillis();
        // A new UUID per instance, so two events with identical ad fields still get separate rows.
        event_id = UUID.randomUUID().toString();
    }

    /**
     * Takes every field as given; DBManager.queryInfos uses it so a reloaded event keeps its
     * original event_id and time.
     */
    public SendInfo(String user_id, String channel, String android, String pid,
                    String v_code, long time, String event_id, String ad_source, String ad_postion,
                    String ad_id, String ad_type, String ad_event, long ad_time) {
        this.user_id = user_id;
        this.channel = channel;
        this.android = android;
        this.pid = pid;
        this.v_code = v_code;
        this.time = time;
        this.event_id = event_id;
        this.ad_source = ad_source;
        this.ad_postion = ad_postion;
        this.ad_id = ad_id;
        this.ad_type = ad_type;
        this.ad_event = ad_event;
        this.ad_time = ad_time;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAndroid() {
        return android;
    }

    public void setAndroid(String android) {
        this.android = android;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getV_code() {
        return v_code;
    }

    public void setV_code(String v_code) {
        this.v_code = v_code;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getAd_source() {
        return ad_source;
    }

    public void setAd_source(String ad_source) {
        this.ad_source = ad_source;
    }

    public String getAd_postion() {
        return ad_postion;
    }

    public void setAd_postion(String ad_postion) {
        this.ad_postion = ad_postion;
    }

    public String getAd_id() {
        return ad_id;
    }

    public void setAd_id(String ad_id) {
        this.ad_id = ad_id;
    }

    public String getAd_type() {
        return ad_type;
    }

    public void setAd_type(String ad_type) {
        this.ad_type = ad_type;
    }

    public String getAd_event() {
        return ad_event;
    }

    public void setAd_event(String ad_event) {
        this.ad_event = ad_event;
    }

    public long getAd_time() {
        return ad_time;
    }

    public void setAd_time(long ad_time) {
        this.ad_time = ad_time;
    }

    @Override
    public String toString() {
        // Lists all thirteen fields, with string values quoted and the two long fields bare.
        return "PushData{" +
                "user_id='" + user_id + '\'' +
                ", channel='" + channel + '\'' +
                ", android='" + android + '\'' +
                ", pid='" + pid + '\'' +
                ", v_code='" + v_code + '\'' +
                ", time=" + time +
                ", event_id='" + event_id + '\'' +
                ", ad_source='" + ad_source + '\'' +
                ", ad_postion='" + ad_postion + '\'' +
                ", ad_id='" + ad_id + '\'' +
                ", ad_type='" + ad_type + '\'' +
                ", ad_event='" + ad_event + '\'' +
                ", ad_time=" + ad_time +
                '}';
    }
}
