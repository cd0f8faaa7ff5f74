/*
 * Carries one battery reading as public fields that callers read and write directly, plus a nested
 * enum for the charging state.
 */
package com.zalrazo.battery.model;

import android.content.Context;

import com.zalrazo.battery.util.DeviceUtils;

public class BatteryInfo {
    /**
     * Used only to format remainTime in the full constructor; the no-argument constructor leaves
     * it null.
     */
    private Context mContext;
    public String healthInfo;
    public String remainTime;
    public String temperature;
    public int voltage;
    public String technology;
    public float percent;
    public BatteryStatus status;

    public BatteryInfo() {

    }

    /**
     * remainTime arrives as milliseconds and is turned into display text at once through
     * DeviceUtils.formatRemainTime, so the field holds text; for example, 1,800,000 ms gives the
     * 30-minute form. context must be non-null here.
     */
    public BatteryInfo(Context context, String healthInfo, long remainTime, String temperature, int voltage, String technology, float percent, BatteryStatus status) {
        mContext = context;
        this.healthInfo = healthInfo;
        this.remainTime = DeviceUtils.formatRemainTime(mContext, remainTime);
        this.temperature = temperature;
        this.voltage = voltage;
        this.technology = technology;
        this.percent = percent;
        this.status = status;
    }

    @Override
    public String toString() {
        return "BatteryInfo{" +
                "healthInfo='" + healthInfo + '\'' +
                ", remainTime='" + remainTime + '\'' +
                ", temperature='" + temperature + '\'' +
                ", voltage=" + voltage +
                ", technology='" + technology + '\'' +
                ", percent=" + percent +
                ", status=" + status +
                '}';
    }

    public enum BatteryStatus {
        UNKNOWN,
        CHARGING,
        discharging,
        NORMAL,
        FULL
    }
}
