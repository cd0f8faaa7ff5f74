package com.zalrazo.battery.model;

import android.content.Context;

import com.zalrazo.battery.util.DeviceUtils;

/**
 * One app's measured use: value is its usage (foreground or CPU time) and percent its share of the
 * total, 0–100.
 */
public class AppBatteryInfo {
    public String pakName;
    private String name;
    private long value;
    private double percent;

    /**
     * The label is looked up once here. A package that is not installed keeps its package name as
     * its name.
     */
    public AppBatteryInfo(Context context, String pakName, long value) {
        this.pakName = pakName;
        this.value = value;
        String label = DeviceUtils.getAppLabel(context, pakName);
        this.name = label == null ? pakName : label;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercentOfTotal() {
        return percent;
    }
}
