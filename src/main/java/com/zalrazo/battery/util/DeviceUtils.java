/*
 * Static helpers for device state: duration text, battery charge from a battery intent, dp and px
 * conversion, a private preferences store, package lookups, system setting writes, radio toggles,
 * and accessibility and usage-stats checks. The class keeps no fields, and the only state its
 * methods share is one preferences file, which every save and get helper opens by the same name.
 * Lookups of a package by name catch a missing package and return null instead of throwing.
 * setScreenBrightness catches its own failures, but the other setting writers let theirs reach the
 * caller.
 */
package com.zalrazo.battery.util;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.zalrazo.battery.OptimizeService;
import com.zalrazo.battery.db.WhiteListDao;
import com.zalrazo.battery.model.ScreenInfo;
import com.zalrazo.battery.model.WhiteListModel;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {
    /**
     * Floors the milliseconds to whole seconds, then takes hours and minutes only when the
     * remainder is strictly above 3600 and 60 seconds, and shows one unit form. For example,
     * 5,430,000 ms is 5430 s, which gives 1 hour and 30 minutes, and the 30 seconds are dropped.
     * Exactly 3600 s gives 0 hours and 60 minutes, and exactly 60 s gives the seconds form with
     * 60.
     */
    public static String formatRemainTime(Context context, double remainTimeMillis) {
        StringBuilder remainTimeText = new StringBuilder();

        // The int cast saturates, so very large inputs clamp instead of wrapping; negative input
        // falls through to the seconds form with a negative count.
        int remainTime = (int) Math.floor(remainTimeMillis / 1000);
        int remainHours;
        int remainMins = 0;
        int remainSecs = 0;

        if (remainTime > 3600) {
            remainHours = remainTime / 3600;
            remainTime -= remainHours * 3600;
        } else {
            remainHours = 0;
        }

        if (remainTime > 60) {
            remainMins = remainTime / 60;
            remainTime -= remainMins * 60;
        }

        remainSecs = remainTime;

        if (remainHours > 0) {
            remainTimeText.append(
                    context.getString(R.string.battery_history_hours, remainHours, remainMins));
        } else if (remainMins > 0) {
            remainTimeText.append(context.getString(R.string.battery_history_minutes, remainMins));
        } else {
            remainTimeText.append(context.getString(R.string.battery_history_seconds, remainSecs));
        }

        return remainTimeText.toString();
    }

    /**
     * Returns this app's own versionName, or an empty string if the lookup throws anything.
     */
    public static String getVersionName(Context context) {
        String versionName;
        PackageManager pkgMng = context.getPackageManager();
        try {
            PackageInfo info = pkgMng.getPackageInfo(context.getPackageName(), 0);

            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();

            versionName = "";
        }

        return versionName;
    }

    public static void openLinkInBrowser(String link, Context context) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the viewer; MULTIPLE_TASK asks for a separate
        // task instead of reusing an existing one.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Uri uri = Uri.parse(link);
        viewIntent.setData(uri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(viewIntent, 0);
        ResolveInfo topResolveInfo =  null;

        // Collections.copy needs a destination at least as long as the source, so the copy is
        // first filled with one null per handler. The loop iterates the copy and removes from the
        // original, which avoids a ConcurrentModificationException.
        List<ResolveInfo> activitiesCopy = new ArrayList<>(Arrays.asList(new ResolveInfo[activities.size()]));
        Collections.copy(activitiesCopy, activities);

        if (activities != null) {
            // Keep only handlers that belong to system apps
            for (Iterator<ResolveInfo> iterator = activitiesCopy.iterator(); iterator.hasNext(); ) {
                ResolveInfo info = iterator.next();
                if (!isSystemApp(info.activityInfo.applicationInfo)) {
                    activities.remove(info);
                }
            }

            // The first remaining system handler becomes an explicit target; when none is left,
            // the intent stays implicit and the system chooses the handler.
            if (activities.size() > 0) {
                topResolveInfo = activities.get(0);
                String packageNeedToOpen = topResolveInfo.activityInfo.packageName;
                String className = topResolveInfo.activityInfo.name;


                viewIntent.setClassName(packageNeedToOpen, className);
            }
            context.startActivity(viewIntent);
        } else {
            context.startActivity(viewIntent);
        }
    }

    /**
     * Returns the charge as a fraction, not a percent: level 45 on scale 100 gives 0.45. A missing
     * level reads as 0, and a scale of 0 makes the float division give NaN or Infinity rather than
     * throw.
     */
    public static float getBatteryLevel(Intent intent) {
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        return ((float) level / (float) scale);
    }

    /**
     * Multiplies by the display density, so 16 dp at density 3.0 is 48 px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpToPx: 1080 px at density 3.0 is 360 dp.
     */
    public static float pxToDp(float px, Context context){
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Every save and get helper opens the same private file, so all keys share one namespace, and
     * a key must be read as the type it was written with or the getter throws ClassCastException.
     * apply updates memory at once and writes to disk in the background.
     */
    public static void saveString(String key, String value, Context context) {
        context.getSharedPreferences("wtf", Context.MODE_PRIVATE).edit()
                .putString(key, value)
                .apply();
    }

    public static void saveLong(String key, long value, Context context) {
        context.getSharedPreferences("wtf", Context.MODE_PRIVATE).edit()
                .putLong(key, value)
                .apply();
    }

    public static void saveFloat(String key, float value, Context context) {
        context.getSharedPreferences("wtf", Context.MODE_PRIVATE).edit()
                .putFloat(key, value)
                .apply();
    }

    /**
     * An absent key reads as 0, which cannot be told apart from a stored 0.
     */
    public static long getSavedLong(String key, Context context) {
        return context.getSharedPreferences("wtf", Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static float getSavedFloat(String key, Context context) {
        return context.getSharedPreferences("wtf", Context.MODE_PRIVATE).getFloat(key, 0.0f);
    }

    public static void saveBoolean(String key, boolean value, Context context) {
        context.getSharedPreferences("wtf", Context.MODE_PRIVATE).edit()
                .putBoolean(key, value)
                .apply();
    }

    public static void saveInt(String key, int value, Context context) {
        context.getSharedPreferences("wtf", Context.MODE_PRIVATE).edit()
                .putInt(key, value)
                .apply();
    }

    /**
     * Unlike the other getters, an absent key reads as -1 here, so -1 can mean never set as long
     * as it is never stored.
     */
    public static int getSavedInt(String key, Context context) {
        return context.getSharedPreferences("wtf", Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static boolean getSavedBoolean(String key, Context context) {
        return context.getSharedPreferences("wtf", Context.MODE_PRIVATE).getBoolean(key, false);
    }



    /**
     * Returns the package of the first enabled input method, which need not be the one currently
     * selected; an empty list makes get(0) throw.
     */
    public static String getInputMethodPackage(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        List<InputMethodInfo> methodInfos = imm.getEnabledInputMethodList();

        return methodInfos.get(0).getPackageName();
    }

    public static String getDefaultLauncherPackage(Context context) {
        String packageName = "";

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // When no default home app is chosen, the best match can be the platform's own resolver in
        // package "android"; that value is returned unchanged so callers can test for it.
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);

        if (res.activityInfo == null) {
            packageName = "";
        } else if (res.activityInfo.packageName.equals("android")) {
            packageName = "android";
        } else {
            packageName = res.activityInfo.packageName;
        }

        return packageName;
    }

    /**
     * True only for the single package name written here; a null name gives false.
     */
    public static boolean isOwnApp(ApplicationInfo applicationInfo) {
        return applicationInfo.packageName != null
                && applicationInfo.packageName.equals("com.welsalor.battery");
    }

    /**
     * Ignores context and returns the default locale in toString form, such as en_US.
     */
    public static String getLocaleString(Context context) {
        return Locale.getDefault().toString();
    }

    /**
     * Tests the FLAG_SYSTEM bit, so apps in the system image count even after they are updated,
     * and user-installed apps do not.
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    }

    /**
     * Writes the raw mode value with no catch, so a missing write-settings permission reaches the
     * caller as an exception.
     */
    public static void setScreenBrightnessMode(Activity context, int value) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                value);
    }

    /**
     * value is expected between 0 and 1. The system setting takes 0 to 255, so 0.5 is stored as
     * 127. Manual mode is set first so automatic brightness does not override the value. Any
     * failure is passed to printStackTrace and not thrown.
     */
    public static void setScreenBrightness(double value, Context context, Activity activity) {
        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    (int) (value * 255));

            Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            // Setting the window's own brightness changes this activity's screen at once,
            // alongside the stored system value.
            WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
            // Window brightness is a fraction between 0 and 1
            layoutpars.screenBrightness = (float) value;
            activity.getWindow().setAttributes(layoutpars);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, after printing the trace, when no package has this name; GET_META_DATA also
     * loads the manifest meta-data bundle.
     */
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            applicationInformation = null;
            e.printStackTrace();
        }

        return applicationInformation;
    }

    /**
     * The boolean result is ignored, so callers cannot tell whether the Wi-Fi state actually
     * changed.
     */
    public static void setWifiEnabled(Context context, boolean value) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(value);
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, where nothing is done.
     */
    public static void setBluetoothEnabled(boolean value) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        // enable and disable return immediately and report success as a boolean, which is ignored
        // here.
        if (value) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /**
     * SCREEN_OFF_TIMEOUT is in milliseconds, so 30000 means 30 seconds; this write is not wrapped
     * in a catch.
     */
    public static void setScreenOffTimeout(Context context, int value) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                value);
    }

    /**
     * Loads the icon of an installed package, or returns null when the name is not found.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable appIcon;
        PackageManager packageManager = context.getPackageManager();

        try {
            appIcon = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadIcon(packageManager);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            appIcon = null;
        }

        return appIcon;
    }

    /**
     * Scans the whole list without stopping at the first match and returns true if any
     * app_pkg_name equals packageName; an empty list gives false. The one-element array lets the
     * lambda set the result, because captured locals must be effectively final.
     */
    public static boolean isInWhiteList(final String packageName, List<WhiteListModel> whiteListModels) {
        final boolean[] isWhiteList = {false};

        com.annimon.stream.Stream.of(whiteListModels)
                .forEach(model -> {
                    if (model.app_pkg_name.equals(packageName)) {
                        isWhiteList[0] = true;
                    }
                });

        return isWhiteList[0];
    }

    /**
     * A new WhiteListDao is built on every call, and its answer is returned unchanged.
     */
    public static boolean isAppFiltered(Context context, String packageName) {
        WhiteListDao whiteListDao = new WhiteListDao(context);

        if (whiteListDao.isWhitelisted(packageName)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the default display's metrics and converts them with the resources' density, so 1080
     * by 2340 px at density 3.0 gives 360 by 780 dp.
     */
    public static ScreenInfo getScreenInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        float density = metrics.density;
        float widthDp = DeviceUtils.pxToDp(metrics.widthPixels, context);
        float heightDp = DeviceUtils.pxToDp(metrics.heightPixels, context);

        return new ScreenInfo(density, widthDp, heightDp);
    }

    /**
     * Builds the full package/class name of OptimizeService and looks for it, ignoring case, among
     * the colon-separated entries of the enabled-services setting. If the master switch setting is
     * missing, it counts as 0, and the method returns false without reading the list.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String preferredService = context.getPackageName() + "/" + OptimizeService.class.getCanonicalName();

        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // fall through
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(preferredService)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Access counts as granted when a usage query from time 0 to now returns a non-empty list; a
     * null or empty result, or an API level below Lollipop, gives false.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        final long endTime = System.currentTimeMillis();
        List<UsageStats> queryUsageStats = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, endTime);

            return queryUsageStats != null && !queryUsageStats.isEmpty();
        }

        return false;
    }

    /**
     * Returns the app's display label, or null after printing the trace when the package is not
     * installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        String title;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);

            title = info.loadLabel(packageManager).toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();

            title = null;
        }

        return title;
    }

    /**
     * Falls back to this app's launcher icon only when loadIcon yields null; a package that is not
     * installed still returns null, because the catch skips the fallback.
     */
    public static Drawable getAppIconOrDefault(Context context, String packageName) {
        Drawable icon = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);

            icon = info.loadIcon(packageManager);

            if (icon == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = context.getResources().getDrawable(R.mipmap.app_launcher, null);
                } else {
                    icon = context.getResources().getDrawable(R.mipmap.app_launcher);
                }
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }
}
