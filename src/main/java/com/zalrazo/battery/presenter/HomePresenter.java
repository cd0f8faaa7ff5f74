/*
 * Keeps a foreground battery notification and a screen listener updated from
 * ACTION_BATTERY_CHANGED broadcasts. startService launches BatteryService using the context that
 * the two-argument constructor stored. The service builds the ongoing notification according to
 * the user's notify preference and registers the static batteryReceiver once. Each broadcast
 * estimates remaining time from percent and time readings saved through DeviceUtils, may post a
 * separate high-temperature alert at most once per hour, refreshes the notification texts and
 * passes a BatteryInfo to the listener. The listener, builder, manager, layout and context are
 * static fields shared by the presenter, the service and the receiver, so the constructor must run
 * before startService, and the service must run before the receiver posts.
 */
package com.zalrazo.battery.presenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalrazo.battery.AutoStartReceiver;
import com.zalrazo.battery.MainActivity;
import com.zalrazo.battery.OptimizeActivity;
import com.zalrazo.battery.presenter.contract.HomeContract;
import com.zalrazo.battery.util.Analytics;
import com.welsalor.ad.uts.util.UIDUtils;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.battery.model.BatteryInfo;
import com.zalrazo.battery.model.UtsModel;
import com.welsalor.battery.R;

public class HomePresenter {

    /**
     * Single static slot: each two-argument construction replaces any earlier listener.
     */
    private static HomeContract.BatteryInfoListener listener;

    /**
     * Set by BatteryService on each start with notifications on. The receiver reuses it to repost
     * notification 1.
     */
    public static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    /**
     * Layout of the ongoing notification. It is null until the service first starts with
     * notifications on, and the receiver refreshes texts only once it is non-null.
     */
    private static RemoteViews remoteViews;
    /**
     * Set by the two-argument constructor and used by startService.
     */
    private static Context context;

    /**
     * Constructs a BatteryService object and discards it, leaving every static field unchanged.
     */
    public HomePresenter() {
        new BatteryService();
    }


    /**
     * Writes static fields, so a second presenter overwrites the first one's listener and context.
     */
    public HomePresenter(Context context, HomeContract.BatteryInfoListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Lets go of a listener whose screen is destroyed, unless another has taken its place.
     */
    public static void removeListener(HomeContract.BatteryInfoListener old) {
        // Compares by identity, so only the exact object currently registered clears the slot.
        if (listener == old) listener = null;
    }

    /**
     * What the notification's button sends: OPEN_OPTIMIZE to AutoStartReceiver, which opens
     * OptimizeActivity.
     */
    private static PendingIntent optimizeButtonIntent(Context context) {
        Intent intentSpeedUp = new Intent(context, AutoStartReceiver.class);
        intentSpeedUp.setAction("com.zalrazo.superbattery.OPEN_OPTIMIZE");
        // The request code is the value of FLAG_ACTIVITY_NEW_TASK, the same one used for the
        // main-activity intent. The two stay distinct because one is a broadcast and the other an
        // activity PendingIntent.
        return PendingIntent.getBroadcast(context, Intent.FLAG_ACTIVITY_NEW_TASK, intentSpeedUp, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Relies on the static context stored by the two-argument constructor.
     */
    public static void startService() {
        Intent intent = new Intent(context, BatteryService.class);
        context.startService(intent);
    }


    /**
     * Started service that owns the ongoing notification with id 1 and the registration of
     * batteryReceiver. Returning START_STICKY asks the system to recreate it after it is killed.
     */
    public static class BatteryService extends Service {

        private boolean notifyEnabled = true;
        /**
         * onStartCommand runs on every startService call, so this flag keeps batteryReceiver from
         * being registered twice.
         */
        private boolean receiverRegistered;

        /**
         * Lollipop and later use a separate small icon, and earlier levels use the launcher icon.
         */
        private int notificationIcon() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.alpha_battery_icon
                    : R.drawable.app_launcher;
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference counts as ON, so notifications are on by default.
            notifyEnabled = "ON".equals(prefs.getString("pref_list_notify_key", "ON"));
            // Stored in a static field because the receiver posts through it. It is set on every
            // start, even when notifications are off.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notifyEnabled) {

                // A fresh builder on each start, so settings from an earlier start do not carry
                // over.
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setSmallIcon(notificationIcon());
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);

                // Kept over starts: it holds the last reading, which is not sent again.
                if (remoteViews == null) remoteViews = new RemoteViews(getPackageName(), R.layout.notifi_layout);

                remoteViews.setOnClickPendingIntent(R.id.btn_action, optimizeButtonIntent(this));

                notificationBuilder.setContent(remoteViews);

                Intent mainIntent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK makes a tap open MainActivity in a fresh task,
                // dropping the old activities of that task.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(this, Intent.FLAG_ACTIVITY_NEW_TASK, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentIntent(resultPendingIntent);
                // Posts and then goes foreground under the same id 1, so only one ongoing
                // notification exists. The receiver later replaces it in place under that id.
                notificationManager.notify(1, notificationBuilder.build());
                startForeground(1, notificationBuilder.build());

            } else {
                Log.e("Tag", "mNotificationManager.cancel(mId)");
                // stopForeground(true) removes the foreground notification. cancelAll also clears
                // the temperature alert with id 2.
                stopForeground(true);
                notificationManager.cancelAll();
            }
            // Once per service, after the builder: the sticky battery state arrives on registering.
            if (!receiverRegistered) {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                receiverRegistered = true;
            }
            return Service.START_STICKY;
        }

        @Override
        public void onDestroy() {
            // Undoes the single registration that onStartCommand made.
            unregisterReceiver(batteryReceiver);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Start-only service: binding is not supported and returns null.
            return null;
        }
    }

    static public long pushInterval = 1000 * 60 * 60 * 12;//12小时
    /**
     * One static receiver shared by every BatteryService instance. Its fields keep their values
     * across broadcasts.
     */
    public static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        // Context of the latest broadcast. It is used only to save the Celsius temperature text.
        private Context context;
        // Keeps its previous value when the status extra matches none of the handled cases.
        private BatteryInfo.BatteryStatus batteryStatus;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            // Everything after this call works with the application context.
            handleBatteryChanged(context.getApplicationContext(), intent);
        }

        private void handleBatteryChanged(Context context, Intent intent) {
            // Runs before the action check, so any intent delivered here can trigger the periodic
            // report.
            checkPushTime(context);
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);

                float percent = DeviceUtils.getBatteryLevel(intent);
                long last_time = DeviceUtils.getSavedLong("last_time", context);

                // The level is scaled by 100 and truncated to the whole number shown as a percent.
                // For example, a level of 0.876 gives 87.
                int last_percent = (int) (percent * 100);
                long second;

                // A last_time of 0 means no baseline has been saved yet. The else branch then
                // saves the current time and percent as the baseline.
                if (last_time != 0) {
                    float p = DeviceUtils.getSavedFloat("last_percent", context.getApplicationContext());
                    // Whole points fallen since the saved baseline. A rise gives a negative
                    // number, which takes the default case.
                    int percentDrop = (int) (p - last_percent);

                    // Estimates time per percent point as the time elapsed since the baseline
                    // divided by the drop, capped at 879328. The isStore counter, running from 0
                    // to 4, lets drops of 1 to 5 points each be measured once and in order. Any
                    // other drop, or a counter out of step, gets the cap. Example: a baseline of
                    // 80 at time t and a reading of 78 at t+1,200,000 with isStore 1 gives 600,000
                    // per point.
                    switch (percentDrop) {

                        case 1:
                            long mCount = DeviceUtils.getSavedLong("isStore", context.getApplicationContext());
                            if (mCount == 0) {
                                DeviceUtils.saveLong("isStore", 1, context.getApplicationContext());
                                long currentTime = System.currentTimeMillis() - last_time;
                                // With a drop of 1, the elapsed time itself is the per-point
                                // estimate.
                                second = currentTime > 879328L ? 879328L : currentTime;
                                break;

                            }
                            second = 879328L;
                            break;
                        case 2:
                            mCount = DeviceUtils.getSavedLong("isStore", context.getApplicationContext());
                            if (mCount == 1) {
                                DeviceUtils.saveLong("isStore", 2, context.getApplicationContext());
                                second = (System.currentTimeMillis() - last_time) / percentDrop;
                                second = second > 879328L ? 879328L : second;
                                break;
                            }
                            second = 879328L;
                            break;
                        case 3:
                            mCount = DeviceUtils.getSavedLong("isStore", context.getApplicationContext());
                            if (mCount == 2) {
                                DeviceUtils.saveLong("isStore", 3, context.getApplicationContext());
                                second = (System.currentTimeMillis() - last_time) / percentDrop;
                                second = second > 879328L ? 879328L : second;
                                break;
                            }
                            second = 879328L;
                            break;
                        case 4:
                            mCount = DeviceUtils.getSavedLong("isStore", context.getApplicationContext());
                            if (mCount == 3) {
                                DeviceUtils.saveLong("isStore", 4, context.getApplicationContext());
                                second = (System.currentTimeMillis() - last_time) / percentDrop;
                                second = second > 879328L ? 879328L : second;
                                break;
                            }
                            second = 879328L;
                            break;
                        case 5:

                            mCount = DeviceUtils.getSavedLong("isStore", context.getApplicationContext());
                            if (mCount == 4) {
                                // At a 5-point drop the counter resets and the baseline moves to
                                // this reading, so the next cycle measures from here.
                                DeviceUtils.saveLong("isStore", 0, context.getApplicationContext());
                                DeviceUtils.saveFloat("last_percent", last_percent, context.getApplicationContext());
                                DeviceUtils.saveLong("last_time", System.currentTimeMillis(), context.getApplicationContext());
                                // Uses the old baseline held in the local last_time, which was
                                // read before the save above.
                                second = (System.currentTimeMillis() - last_time) / percentDrop;
                                second = second > 879328L ? 879328L : second;
                                break;
                            }
                            second = 879328L;
                            break;
                        default:
                            second = 879328L;
                            break;

                    }
                } else {
                    DeviceUtils.saveLong("last_time", System.currentTimeMillis(), context.getApplicationContext());
                    DeviceUtils.saveFloat("last_percent", last_percent, context.getApplicationContext());
                    // A new baseline has no elapsed time yet, so the estimate takes the default
                    // value.
                    second = 879328L;

                }
                //保存当前时间和百分比

                DeviceUtils.saveFloat("current_percent", percent, context);
                DeviceUtils.saveLong("current_time", System.currentTimeMillis(), context);

                switch (status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        batteryStatus = BatteryInfo.BatteryStatus.UNKNOWN;
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        batteryStatus = BatteryInfo.BatteryStatus.CHARGING;
                        // While charging, the estimate is forced to the default, which overrides
                        // any drop-based value.
                        second = 879328L;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        batteryStatus = BatteryInfo.BatteryStatus.NORMAL;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        batteryStatus = BatteryInfo.BatteryStatus.FULL;
                        break;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String temperatureUnit = prefs.getString("pref_list_temperature_key", "Fahrenheit");
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius. For example, 400 formats as
                // 40°C and 104°F.
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                String temperatureF = String.format("%.0f°F", ((temperature / 10f) * 1.8f + 32));
                String temperatureC = String.format("%.0f°C", temperature / 10f);
                // Uses the context stored by onReceive just before this handler ran.
                DeviceUtils.saveString("temperature_ad", temperatureC, this.context);

                if (context == null) {
                    return;
                }

                // Fires at 400 tenths, which is 40 °C, or above, and only when more than an hour
                // has passed since push_time. push_time is saved before the notification is built,
                // so at most one alert is sent per hour.
                if (temperature >= 4 * 100 && (System.currentTimeMillis() - DeviceUtils.getSavedLong("push_time", context)) > 1000 * 60 * 60) {
                    DeviceUtils.saveLong("push_time", System.currentTimeMillis(), context);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notifi_layout_ad);

                    remoteViews.setTextViewText(R.id.tv_battery_tempuer_desc, context.getResources().getString(R.string.temperature_is_too_high_click_to_cool_down));
                    remoteViews.setTextViewText(R.id.tv_battery_tempuer, ("Fahrenheit".equalsIgnoreCase(temperatureUnit) ? temperatureF : temperatureC));

                    Intent intentOptimize = new Intent(context, OptimizeActivity.class);
                    // Request code 0 with no flags means a later call returns the existing
                    // matching PendingIntent.
                    PendingIntent pendingIntentOptimize = PendingIntent.getActivity(context.getApplicationContext(), 0, intentOptimize, 0);
                    // Auto-cancel removes the alert when tapped, while the ongoing flag stops it
                    // from being swiped away.
                    notificationBuilder.setSmallIcon(R.drawable.booster_logo)
                            .setContentIntent(pendingIntentOptimize)
                            .setContent(remoteViews)
                            .setTicker(context.getResources().getString(R.string.temperature_is_too_high_click_to_cool_down))
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setOngoing(true);
                    // Posted under id 2, separate from the ongoing notification's id 1, through
                    // the static manager set by BatteryService.
                    notificationManager.notify(2, notificationBuilder.build());

                    Analytics.getInstance(context).logEvent("send", "send notification");

                }

                // Skipped when the service has never built the ongoing layout, which happens when
                // every start had notifications off.
                if (remoteViews != null) {
                    // Each reading fills a fresh layout with the button's intent, so texts set on
                    // one object do not pile up over the hours.
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.notifi_layout);
                    remoteViews.setOnClickPendingIntent(R.id.btn_action, optimizeButtonIntent(context));
                    notificationBuilder.setContent(remoteViews);
                    // Remaining time is the per-point estimate times the current percent. For
                    // example, 600,000 × 78 = 46,800,000.
                    remoteViews.setTextViewText(R.id.tv_content, DeviceUtils.formatRemainTime(context, second * last_percent));
                    remoteViews.setTextViewText(R.id.tv_battery_power, last_percent + "%");
                    remoteViews.setTextViewText(R.id.tv_battery_tempuer, ("Fahrenheit".equalsIgnoreCase(temperatureUnit) ? temperatureF : temperatureC));
                }

                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (technology == null || "".equals(technology)) {
                    technology = "Unknown";
                }

                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);

                String healthString = "";

                // Health values other than the six listed leave an empty string.
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthString = "Unknown";
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthString = "Health";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthString = "Overheat";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthString = "Dead";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthString = "Voltage";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthString = "Unspecified Failure";
                        break;
                }

                // Re-reads the preference so a changed toggle applies from the next broadcast. Id
                // 1 replaces the ongoing notification in place.
                if ("ON".equals(prefs.getString("pref_list_notify_key", "ON"))) {
                    notificationManager.notify(1, notificationBuilder.build());
                }

                // The listener gets the same remaining-time product. Here the temperature text is
                // chosen by an exact "Fahrenheit" match, whereas the notification text ignores
                // case.
                if (listener != null) {
                    listener.updateBatteryInfo(new BatteryInfo(
                            context,
                            healthString,
                            last_percent * second,
                            temperatureUnit.equals("Fahrenheit") ? temperatureF : temperatureC,

                            voltage,
                            technology,
                            percent,
                            batteryStatus));
                }

            }
        }

        // Reports once when no last_push_time is saved, then again each time pushInterval has
        // passed. A report builds a UtsModel record for the device id, saves the time, flushes
        // Analytics and sends a battery event through EventReporter.
        public void checkPushTime(Context context) {
            long last_push_time = DeviceUtils.getSavedLong("last_push_time", context);
            long current_time = System.currentTimeMillis();
            // 检查上次push是否超过指定的间隔时间
            boolean overedInterval =
                    (current_time - last_push_time) >= pushInterval;
            if (last_push_time == 0 || overedInterval) {
                // 是否超过了 Push 间隔， 超过了，则 push
                new UtsModel.Builder(UIDUtils.readDeviceId(context))
                        .buildCategory("ChargingCount")
                        .buildTitle("chargingCount")
                        .buildContentLabel("count")
                        .buildTime()
                        .buildOtherFive(null)
                        .buildOtherFour(null)
                        .build();

                // Saved before the flush and report below, so a failure there does not cause a
                // retry on the next broadcast.
                DeviceUtils.saveLong("last_push_time", System.currentTimeMillis(), context);

                //Tongji
                Analytics.getInstance(context).flush();
                recordPush(context);
                EventReporter.reportBatteryEvent(context, "BatterReceiver", "change");

            }
        }

        private void recordPush(Context context) {
            //do nothing
        }


    };
}
