/*
 * Robolectric tests of app start and of BatteryService: what the application sets up on start, the
 * main screen's tabs and menu, the status notification built from battery broadcasts, the heat
 * alert and its hourly limit, and the start on boot. Battery states are sent as broadcasts, and
 * the main looper is idled so receivers and the notifications they post finish before assertions.
 * Notification texts are read by inflating each notification's RemoteViews into a throwaway
 * parent. Stored times and percents are written through DeviceUtils to set up a past reading.
 */
package com.zalrazo.battery;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welsalor.battery.R;
import com.zalrazo.battery.presenter.HomePresenter.BatteryService;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.standin.ServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

/** Start, the status notification, the heat alert and boot. */
@RunWith(RobolectricTestRunner.class)
public class StartAndServiceTest {
    /**
     * Started before the first test of the class and stopped after the last, so the app's network
     * calls reach a local server through the JVM proxy setting.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Notifications posted by the service are read back from this manager's shadow.
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A device is in touch mode; Robolectric's windows are not until told.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Scale is 100, so level is the percent; temperature is in tenths of a degree Celsius, as
     * Android reports it, so 369 is 36.9 °C.
     */
    static Intent battery(int level, int status, int tenthsC) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_TEMPERATURE, tenthsC).putExtra(EXTRA_VOLTAGE, 4200)
                .putExtra(EXTRA_HEALTH, BATTERY_HEALTH_GOOD).putExtra(EXTRA_TECHNOLOGY, "Li-ion");
    }

    /**
     * Idles after broadcasting so the receivers have updated the notifications before a test reads
     * them.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /**
     * Returns null when no notification has this id; otherwise the content view inflated with the
     * app's context.
     */
    private View shown(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The bytes the RemoteViews take when written to a Parcel, which is what each notification
     * update carries; the parcel is recycled afterwards.
     */
    private static int parcelSize(Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /**
     * Idles first so a pending start is recorded, then returns the class of the next started
     * activity.
     */
    private String started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startOpensMainWithTabsAndMenuScreens() {
        // The manifest's application is BatteryApplication; its start set screenInfo, initialised
        // ImageLoader and started BatteryService.
        assertTrue(app instanceof BatteryApplication);
        assertNotNull(BatteryApplication.screenInfo);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.texts(main).containsAll(List.of("Optimize", "Home", "Power", "Apps")));
        // The Power tab replaces the home content, so Optimize is gone.
        main.findViewById(R.id.tab_power).performClick();
        assertTrue(Screen.texts(main).contains("Auto start"));
        assertFalse(Screen.texts(main).contains("Optimize"));
        main.findViewById(R.id.tab_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching tabs hides the fragment tagged tab1 and shows the one tagged tab2.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab1").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab2").isVisible());

        Class<?>[] screens = {SettingsActivity.class, WhiteListActivity.class, AboutActivity.class};
        String[] titles = {"Settings", "Safe list", "About"};
        // Menu items 1 to 3 start Settings, Safe list and About; each screen is built from the
        // recorded intent, and its first text is its title.
        for (int i = 0; i < 3; i++) {
            shadowOf(main).clickMenuItem(i + 1);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(
                    screens[i].asSubclass(Activity.class), next).setup().get();
            assertEquals(titles[i], Screen.texts(screen).get(0));
        }
    }

    @Test
    public void statusNotificationShowsBatteryInChosenUnitAndLeadsOn() throws Exception {
        // Settings shows the unit used before any choice.
        assertTrue(Screen.texts(Robolectric.buildActivity(SettingsActivity.class).setup().get())
                .contains("Fahrenheit (°F)"));
        // Android holds the battery state as a sticky broadcast; the app starts the service twice.
        app.sendStickyBroadcast(battery(57, BATTERY_STATUS_DISCHARGING, 369));
        // startCommand takes flags and a start id; two starts match what the app does.
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        // 36.9 °C in Fahrenheit is 98.42, shown as 98°F, the unit used before any choice.
        assertEquals(List.of("57%", "13 h 55 min", "98°F", "Optimize"), Screen.texts(shown(1)));
        // A drop from 58 to 57 % in 10 min, read once: 57 x 10 min.
        DeviceUtils.saveLong("last_time", System.currentTimeMillis() - 600_000L, app);
        DeviceUtils.saveFloat("last_percent", 58, app);
        send(battery(57, BATTERY_STATUS_DISCHARGING, 369));
        // 57 × 10 min is 570 min, that is 9 h 30 min.
        assertEquals("9 h 30 min", ((TextView) shown(1).findViewById(R.id.tv_content)).getText());
        pref("pref_list_temperature_key", "Celsius");
        send(battery(57, BATTERY_STATUS_DISCHARGING, 369));
        View view = shown(1);
        // 36.9 °C shows as 37°C once Celsius is chosen.
        assertEquals("37°C", ((TextView) view.findViewById(R.id.tv_battery_tempuer)).getText());
        // Readings for hours do not grow what each update sends.
        int size = parcelSize(shadowOf(nm).getNotification(1).contentView);
        for (int i = 0; i < 20; i++) send(battery(57, BATTERY_STATUS_DISCHARGING, 369));
        assertEquals(size, parcelSize(shadowOf(nm).getNotification(1).contentView));
        view = shown(1);

        // The notification's button starts OptimizeActivity, while tapping the notification itself
        // opens MainActivity.
        view.findViewById(R.id.btn_action).performClick();
        assertEquals(OptimizeActivity.class.getName(), started());
        shadowOf(nm).getNotification(1).contentIntent.send();
        assertEquals(MainActivity.class.getName(), started());

        pref("pref_list_notify_key", "OFF");
        // A new start command lets the service see the OFF setting; the next reading then leaves
        // no notification at all.
        service.startCommand(0, 3);
        send(battery(56, BATTERY_STATUS_DISCHARGING, 369));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void heatAlertFromFortyDegreesAtMostHourly() throws Exception {
        // The alert uses notification id 2; 399 tenths is 39.9 °C, just below the limit.
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        send(battery(50, BATTERY_STATUS_DISCHARGING, 399));
        assertNull(shown(2));
        // 40.0 °C is the first reading that alerts; 40 °C is 104°F.
        send(battery(50, BATTERY_STATUS_DISCHARGING, 400));
        assertEquals(List.of("Battery is too hot. Tap to cool it down.", "104°F"),
                Screen.texts(shown(2)));
        shadowOf(nm).getNotification(2).contentIntent.send();
        assertEquals(OptimizeActivity.class.getName(), started());

        // Within the hour after the last alert, even 42.0 °C posts no new one.
        nm.cancel(2);
        send(battery(50, BATTERY_STATUS_DISCHARGING, 420));
        assertNull(shown(2));
        // Moving push_time 3,700,000 ms, about 61.7 minutes, into the past lets the next hot
        // reading alert again.
        DeviceUtils.saveLong("push_time", System.currentTimeMillis() - 3_700_000L, app);
        send(battery(50, BATTERY_STATUS_DISCHARGING, 420));
        assertNotNull(shown(2));
    }

    @Test
    public void bootStartsBatteryService() {
        // Empties the list of recorded starts, so only starts caused by the boot broadcast are
        // collected below.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the start by BatteryApplication
        }
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // UtsApi2's switch answer may start OfflineUploadService in between.
        List<String> started = new java.util.ArrayList<>();
        // All starts are collected and BatteryService only has to be among them, since other
        // services may start as well.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(BatteryService.class.getName()));
    }
}
