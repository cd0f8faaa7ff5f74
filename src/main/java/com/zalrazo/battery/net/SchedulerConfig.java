package com.zalrazo.battery.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The scheduler that results are observed on: Android's main looper. SCHEDULER and defaultConfig
 * give the same one.
 */
public class SchedulerConfig {
    public static final Scheduler SCHEDULER =
            Schedulers.from(runnable -> new Handler(Looper.getMainLooper()).post(runnable));

    /**
     * For SchedulerPlugins.initScheduler.
     */
    public static final Callable<Scheduler> defaultConfig = () -> SCHEDULER;
}
