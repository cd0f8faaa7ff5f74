/*
 * Holds one app's data for an auto-start list: icon, label, package, resolved receiver, size and
 * whether auto start is on. Every member is a plain getter or setter with no checks.
 */
package com.zalrazo.battery.model;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * An app with BOOT_COMPLETED receivers. recevierComp lists them as "package/class" joined by ";".
 */
public class AutoStartAppInfo {
    private Drawable icon;
    private String appName;
    /**
     * For example, two receivers of pkg are stored as "pkg/.A;pkg/.B", and an app with a single
     * receiver has no ";".
     */
    private String recevierComp;
    private ResolveInfo resolveInfo;
    private String packageName;
    private float appSize;
    /**
     * A plain flag; setting it here changes no state outside this object.
     */
    private boolean autoStart;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRecevierComp() {
        return recevierComp;
    }

    public void setRecevierComp(String recevierComp) {
        this.recevierComp = recevierComp;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public void setResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppSize(float appSize) {
        this.appSize = appSize;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
