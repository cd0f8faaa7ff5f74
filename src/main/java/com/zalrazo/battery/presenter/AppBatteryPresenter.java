/*
 * Builds a ranked list of third-party apps with each one's share of recent activity, and emits it
 * once on an RxJava Flowable. loadAppBatteryInfo picks one of three sources by platform level and
 * permission: foreground time from UsageStatsManager, CPU stats from ProcessInfoReader, or CPU
 * ticks read from /proc/<pid>/stat for matching running processes. Each builder sums a per-package
 * value into a map keyed by package name, divides each sum by the grand total to get a percent,
 * drops entries below minPercent and sorts the rest highest first. minPercent is shared state read
 * by all three builders while the work runs, so a value set after that point does not apply to the
 * current list.
 */
package com.zalrazo.battery.presenter;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.reactivex.Flowable;

import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.battery.net.SchedulerPlugins;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.ProcessInfoReader;
import com.zalrazo.battery.model.AppBatteryInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppBatteryPresenter {
    private static final String TAG = "AppBatteryPresenter";

    public enum ListType {

        APP,
    }

    private Context context;
    /**
     * Lower bound on the 0 to 100 scale for an entry to be kept. The default 0 keeps every entry
     * whose share is not negative.
     */
    private double minPercent = 0;

    public void setMinPercent(double minPercent) {
        this.minPercent = minPercent;
    }

    public AppBatteryPresenter(Context context) {
        this.context = context;
    }

    /**
     * Runs the chosen builder on the io scheduler and delivers one list, then completion, on the
     * scheduler that SchedulerPlugins returns for SchedulerConfig.SCHEDULER. An exception thrown
     * inside the lambda is turned into onError by Flowable.create, so onComplete is reached only
     * after a list was emitted.
     */
    public Flowable<List<AppBatteryInfo>> loadAppBatteryInfo() {
        return Flowable.<List<AppBatteryInfo>>create(emitter -> {


                    // UsageStatsManager is available from Lollipop on. Below that level the
                    // running-process list and /proc are used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Without usage access granted by the user, this falls back to the CPU
                        // stats that ProcessInfoReader collects.
                        if (DeviceUtils.hasUsageStatsAccess(context)) {
                            emitter.onNext(buildFromUsageStats(context));
                        } else {
                            emitter.onNext(buildFromCpuStats(ProcessInfoReader.getProcessCpuStats(context)));
                        }
                    } else {
                        emitter.onNext(buildFromProcesses(getRunningProcesses()));
                    }
                    emitter.onComplete();


                }, io.reactivex.BackpressureStrategy.ERROR)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(SchedulerPlugins.onScheduler(SchedulerConfig.SCHEDULER));
    }

    /**
     * Reads the whole /proc/<pid>/stat text in 1 KB chunks and returns the sum of zero-based
     * fields 13 to 16, which the Linux proc format defines as utime, stime, cutime and cstime in
     * clock ticks. Returns 0 when the file cannot be opened or read, or has fewer than 17
     * space-separated fields.
     */
    private long getProcessCpuTime(int pid) {
        String sCpuTime = null;
        FileInputStream manualStatFileStream = null;
        try {
            manualStatFileStream = new FileInputStream("/proc/" + pid + "/stat");
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream statOutStream = new ByteArrayOutputStream();

            int readLengthFromStream = 0;
            do {
                readLengthFromStream = manualStatFileStream.read(buffer);
                if (readLengthFromStream != -1) {
                    statOutStream.write(buffer, 0, readLengthFromStream);
                } else {
                    break;
                }
            } while (true);

            sCpuTime = statOutStream.toString();
            statOutStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (manualStatFileStream != null) {
                try {
                    manualStatFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // sCpuTime stays null after any open or read failure, and that case maps to zero CPU time.
        if (sCpuTime == null) {
            return 0;
        }
        String[] procStatsArray = sCpuTime.split(" ");
        if (procStatsArray == null || procStatsArray.length < 17) {
            return 0;
        }
        // Example: if fields 13 to 16 read "120 45 0 3", the result is 168 ticks.
        return parseCpuTime(procStatsArray[13])
                + parseCpuTime(procStatsArray[14])
                + parseCpuTime(procStatsArray[15])
                + parseCpuTime(procStatsArray[16]);
    }

    /**
     * Non-numeric text, an empty string or null all count as 0, so one bad field does not abort
     * the whole list.
     */
    private long parseCpuTime(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps only running processes whose process name equals the package name of an installed app
     * that passes the filter. The filter excludes system apps, this app, the default launcher, the
     * input method and one further named package. Processes named differently from their package
     * are left out. The nested loop compares every allowed app with every running process.
     */
    private List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        final String defaultLauncherPackage = DeviceUtils.getDefaultLauncherPackage(context);
        final String imePackage = DeviceUtils.getInputMethodPackage(context);
        PackageManager manager = context.getPackageManager();
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationInfo> applicationInfos =
                manager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                am.getRunningAppProcesses();
        final List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        com.annimon.stream.Stream.of(applicationInfos)
                .filter(applicationInfo -> !DeviceUtils.isSystemApp(applicationInfo)
                        && !DeviceUtils.isOwnApp(applicationInfo)
                        && !applicationInfo.packageName.equals("com.kingouser.com")
                        && !defaultLauncherPackage.equals(applicationInfo.packageName)
                        && !imePackage.equals(applicationInfo.packageName))
                .forEach(applicationInfo -> {
                    com.annimon.stream.Stream
                            .of(runningAppProcesses)
                            .forEach(processInfo -> {
                                if (applicationInfo.packageName.equals(processInfo.processName)) {
                                    result.add(processInfo);
                                }
                            });
                });
        return result;
    }

    /**
     * Sums the parsed cpuTime of each stat per package and skips packages with no ApplicationInfo,
     * the system UI package, system apps and this app. Several stats for one package are added
     * into a single entry. Unparseable cpuTime counts as 0.
     */
    private List<AppBatteryInfo> buildFromCpuStats(List<ProcessInfoReader.ProcessCpuStat> stats) {
        List<AppBatteryInfo> result = new ArrayList<>();
        Log.e("Tag", "getAppListHigherCpuTime...." + stats.size());
        HashMap<String, AppBatteryInfo> map = new HashMap<>();
        long totalTime = 0;
        for (ProcessInfoReader.ProcessCpuStat stat : stats) {
            long time = parseCpuTime(stat.cpuTime);
            String packageName = stat.getPackageName();
            ApplicationInfo applicationInfo =
                    DeviceUtils.getApplicationInfo(context, packageName);
            if (applicationInfo == null) {
                continue;
            }

            if (packageName.equals("com.android.systemui")) {
                continue;
            }
            if (DeviceUtils.isSystemApp(applicationInfo)) {
                continue;
            }
            if (DeviceUtils.isOwnApp(applicationInfo)) {
                continue;
            }
            if (packageName == null) {
                if (map.containsKey(packageName)) {
                    AppBatteryInfo info = map.get(packageName);
                    info.setValue(info.getValue() + time);
                } else {
                    map.put(packageName, new AppBatteryInfo(context, packageName, time));
                }
                totalTime += time;
            } else {
                // A package seen again adds to its existing entry's value rather than creating a
                // second entry.
                if (map.containsKey(packageName)) {
                    AppBatteryInfo info = map.get(packageName);
                    info.setValue(info.getValue() + time);
                } else {
                    map.put(packageName, new AppBatteryInfo(context, packageName, time));
                }
                totalTime += time;
            }
        }

        // Guards the division when every value was 0. In that case all percents come out as 0.
        if (totalTime == 0) {
            totalTime = 1;
        }

        result.addAll(map.values());

        // Walks backwards so that remove(i) does not shift entries not yet visited. Example:
        // values 300 and 100 with a total of 400 give 75 and 25, and with minPercent 30 the second
        // entry is dropped.
        for (int i = result.size() - 1; i >= 0; i--) {
            AppBatteryInfo info = result.get(i);
            double percent = (info.getValue() * 100.0) / totalTime;
            if (percent < this.minPercent) {
                result.remove(i);
            } else {
                info.setPercent(percent);
            }
        }

        // Sorts larger getPercentOfTotal first. A negative difference returns 1, which places lhs
        // after rhs.
        Collections.sort(result, new Comparator<AppBatteryInfo>() {
            @Override
            public int compare(AppBatteryInfo lhs, AppBatteryInfo rhs) {
                double diff = lhs.getPercentOfTotal() - rhs.getPercentOfTotal();

                if (diff < 0) {
                    return 1;
                } else if (diff > 0) {
                    return -1;
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * Credits each process's /proc CPU ticks to every package in its pkgList, or to its process
     * name when pkgList is null. Time is added to the total once per credited entry, so shares
     * still add up to 100. Example: a 200-tick process with two packages plus a 100-tick process
     * with one package gives a total of 500 and shares of 40, 40 and 20.
     */
    private List<AppBatteryInfo> buildFromProcesses(List<ActivityManager.RunningAppProcessInfo> processes) {
        List<AppBatteryInfo> result = new ArrayList<>();
        HashMap<String, AppBatteryInfo> map = new HashMap<>();
        long totalTime = 0;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            long time = getProcessCpuTime(process.pid);
            if (process.pkgList == null) {
                if (map.containsKey(process.processName)) {
                    AppBatteryInfo info = map.get(process.processName);
                    info.setValue(info.getValue() + time);
                } else {
                    AppBatteryInfo info = new AppBatteryInfo(context, process.processName, time);
                    map.put(process.processName, info);
                }
                totalTime += time;
            } else {
                String[] pkgList = process.pkgList;
                for (String pkg : pkgList) {
                    if (map.containsKey(pkg)) {
                        AppBatteryInfo info = map.get(pkg);
                        info.setValue(info.getValue() + time);
                    } else {
                        map.put(pkg, new AppBatteryInfo(context, pkg, time));
                    }
                    totalTime += time;
                }
            }
        }

        if (totalTime == 0) {
            totalTime = 1;
        }

        result.addAll(map.values());

        for (int i = result.size() - 1; i >= 0; i--) {
            AppBatteryInfo info = result.get(i);
            double percent = (info.getValue() * 100.0) / totalTime;
            if (percent < this.minPercent) {
                result.remove(i);
            } else {
                info.setPercent(percent);
            }
        }

        Collections.sort(result, new Comparator<AppBatteryInfo>() {
            @Override
            public int compare(AppBatteryInfo lhs, AppBatteryInfo rhs) {
                double diff = lhs.getPercentOfTotal() - rhs.getPercentOfTotal();

                if (diff < 0) {
                    return 1;
                } else if (diff > 0) {
                    return -1;
                }
                return 0;
            }
        });

        return result;
    }

    /**
     * Sums each package's foreground time from daily usage stats queried over a window ending now.
     * It applies the same exclusions as buildFromCpuStats and turns the sums into shares of their
     * total. The context parameter supplies the service, and the field context is used for
     * ApplicationInfo lookups.
     */
    private List<AppBatteryInfo> buildFromUsageStats(Context context) {
        Log.e("tag", "getRunningAPP......");
        List<AppBatteryInfo> result = new ArrayList<>();
        HashMap<String, AppBatteryInfo> map = new HashMap<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long totalTime = 0;
        final long mEndTime = System.currentTimeMillis();
        // The query window is the 10000 ms before mEndTime.
        final long mBeginTime = mEndTime - 10000;
        // With no UsageStatsManager the map stays empty, and the result is an empty list.
        if (usageStatsManager != null) {
            final List<UsageStats> statses =
                    usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, mBeginTime, mEndTime);
            Log.e("Tag", "usssss..." + statses.size());
            for (UsageStats stats : statses) {
                String packageName = stats.getPackageName();
                ApplicationInfo applicationInfo =
                        DeviceUtils.getApplicationInfo(this.context, packageName);
                if (applicationInfo == null) {
                    continue;
                }
                Log.e(TAG, packageName);
                if (packageName.equals("com.android.systemui")) {
                    continue;
                }
                if (DeviceUtils.isSystemApp(applicationInfo)) {
                    continue;
                }
                if (DeviceUtils.isOwnApp(applicationInfo)) {
                    continue;
                }
                Log.e(TAG, "12132" + packageName);
                // Several usage records for one package add their foreground times into a single
                // entry.
                if (map.containsKey(packageName)) {
                    AppBatteryInfo info = map.get(packageName);
                    info.setValue(info.getValue() + stats.getTotalTimeInForeground());
                } else {
                    map.put(packageName, new AppBatteryInfo(this.context, packageName, stats.getTotalTimeInForeground()));
                }
                totalTime += stats.getTotalTimeInForeground();
            }

        }

        // With no foreground time at all, the divisor becomes 1 and every kept entry gets 0
        // percent.
        if (totalTime == 0) {
            totalTime = 1;
        }

        result.addAll(map.values());

        for (int i = result.size() - 1; i >= 0; i--) {
            AppBatteryInfo info = result.get(i);
            double percent = (info.getValue() * 100.0) / totalTime;
            if (percent < this.minPercent) {
                result.remove(i);
            } else {
                info.setPercent(percent);
            }
        }

        Collections.sort(result, new Comparator<AppBatteryInfo>() {
            @Override
            public int compare(AppBatteryInfo lhs, AppBatteryInfo rhs) {
                double diff = lhs.getPercentOfTotal() - rhs.getPercentOfTotal();

                if (diff < 0) {
                    return 1;
                } else if (diff > 0) {
                    return -1;
                }
                return 0;
            }
        });

        return result;
    }

}
