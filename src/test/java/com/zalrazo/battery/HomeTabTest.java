/*
 * Robolectric tests of MainActivity's Home tab. They cover the battery header, the card list with
 * battery facts and per-app battery use, the screens those cards open, the usage-access prompt and
 * the ad row. home builds MainActivity, starts BatteryService, sends a battery broadcast built by
 * StartAndServiceTest.battery, then runs half a second of main-looper time. Usage comes from
 * UsageStats added through Robolectric's UsageStatsManager shadow. Without usage access, the app
 * list is expected to show the running JVM, installed as a package. setUp sends RxJava io work to
 * the trampoline scheduler, and tearDown resets the plugins so other test classes get real
 * background threads again.
 */
package com.zalrazo.battery;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsalor.battery.R;
import com.zalrazo.battery.adapter.CardAdapter;
import com.zalrazo.battery.presenter.HomePresenter.BatteryService;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.HintDialog;
import com.zalrazo.standin.ServerRule;
import com.zalrazo.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The Home tab's header, card list, battery info, app detail, usage prompt and ad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class HomeTabTest {
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    private static final StandInServer server = SERVER.server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.reset();
        // A device is in touch mode; Robolectric's windows are not until told.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Background work runs at once, so the app list is in before the ad arrives, as on a device.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // RxJavaPlugins is static, so without this reset the trampoline handler would stay
        // installed for later test classes in the same JVM.
        RxJavaPlugins.reset();
    }

    /** Six apps with usage access granted: used 4, 8, 12, 16, 28 and 32 ms of 100. */
    private void installAppsWithUsage() {
        // The times add up to 100 ms, so each one is also its percentage: 32 ms shows as 32.0%.
        // App 1, at 4 ms, ranks sixth and is left out of the top five.
        int[] used = {4, 8, 12, 16, 28, 32};
        long now = System.currentTimeMillis();
        for (int i = 0; i < used.length; i++) {
            // Package number i+1 gets label "App i+1", so App 6 is the heaviest user.
            String pkg = "com.example.app" + (i + 1);
            install(pkg, "App " + (i + 1));
            // Each app's stats cover the last hour, ending now.
            UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(pkg)
                    .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now)
                    .setTotalTimeInForeground(used[i]).build();
            // A device answers INTERVAL_BEST from its daily stats; Robolectric keeps them apart.
            for (int interval : new int[]{UsageStatsManager.INTERVAL_BEST, UsageStatsManager.INTERVAL_DAILY}) {
                shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                        .addUsageStats(interval, stats);
            }
        }
    }

    /**
     * The nonLocalizedLabel is the name the lists are expected to show, for example "App 6".
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private MainActivity home(int status) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // BatteryService is started directly: startCommand(0, 1) gives it one start with flags 0
        // and start id 1.
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        // This broadcast's level and status are what the header and the battery card are checked
        // against.
        app.sendBroadcast(StartAndServiceTest.battery(42, status, 369));
        settle();
        return main;
    }

    private RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Runs what is due in the next half second: frames, the ripple, posted work. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * Each call takes one entry off the queue of started activities, so successive calls return
     * successive starts.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void headerShowsBatteryAndGlowsWhileCharging() {
        MainActivity main = home(BATTERY_STATUS_CHARGING);
        assertTrue(Screen.texts(main).containsAll(List.of("42", "Health", "Time left: 10 h 15 min")));
        ImageView battery = main.findViewById(R.id.iv_battery);
        // Drawable levels run from 0 to 10000, so the power layer's level is the percentage times
        // 100: 42% gives 4200.
        assertEquals(4200, ((LayerDrawable) battery.getDrawable())
                .findDrawableByLayerId(R.id.shape_battery_power).getLevel());
        // The glow and the bubble show only while charging; when discharging they become
        // INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bright_draw).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_bubble).getVisibility());

        // Unplugged, 1% gone in 10 minutes: 41% lasts 41 x 10 minutes.
        DeviceUtils.saveLong("last_time", System.currentTimeMillis() - 600_000, app);
        // The level drops one point below the previous broadcast, so there is a fall to measure
        // against last_time.
        app.sendBroadcast(StartAndServiceTest.battery(41, BATTERY_STATUS_DISCHARGING, 369));
        settle();
        // 41 x 10 minutes is 410 minutes, shown as 6 h 50 min.
        assertTrue(Screen.texts(main).containsAll(List.of("41", "Time left: 6 h 50 min")));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bright_draw).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_bubble).getVisibility());
    }

    @Test
    public void cardListShowsBatteryCardAndTopFiveAppsFromUsageStats() {
        installAppsWithUsage();
        MainActivity main = home(BATTERY_STATUS_DISCHARGING);
        // Usage access is granted here, so no prompt dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        List<String> texts = Screen.texts(list(main));
        // The battery card comes first, with each value before its label.
        assertEquals(List.of("98°F", "Temperature", "4.2V", "Voltage", "Li-ion", "Technology"),
                texts.subList(0, 6));
        // The last eleven texts form the app card: a title and five name/percentage pairs, most
        // used first. App 1 (4%) is not among them.
        assertEquals(List.of("Battery use by app", "App 6", "32.0%", "App 5", "28.0%", "App 4",
                "16.0%", "App 3", "12.0%", "App 2", "8.0%"), texts.subList(texts.size() - 11, texts.size()));
    }

    @Test
    public void withoutUsageAccessPromptsAndListsAppsByCpuTime() throws Exception {
        // The one running process Robolectric can show: this JVM, installed as an app.
        String self = new String(Files.readAllBytes(new File("/proc/self/cmdline").toPath())).split("\0")[0];
        install(self, "This JVM");
        MainActivity main = home(BATTERY_STATUS_DISCHARGING);
        List<String> texts = Screen.texts(list(main));
        // The app's name is the second-to-last text in the list, with one more text after it in
        // its row.
        assertEquals("This JVM", texts.get(texts.size() - 2));

        // Without usage access the prompt appears as a HintDialog.
        HintDialog dialog = (HintDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The right button closes the dialog and opens the usage-access settings screen.
        dialog.findViewById(R.id.tv_dialog_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
    }

    @Test
    public void batteryCardOpensInfoScreen() {
        MainActivity main = home(BATTERY_STATUS_DISCHARGING);
        // Position 0 is the battery card, and tapping its box opens BatteryInfoActivity.
        tap(list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_box));
        Intent intent = started();
        assertEquals(BatteryInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so it receives the same extras the card sent.
        Activity info = Robolectric.buildActivity(BatteryInfoActivity.class, intent).setup().get();
        // The same three facts as the card, listed here as label then value.
        assertEquals(List.of("Battery info", "Temperature", "98°F", "Voltage", "4.2V", "Technology",
                "Li-ion"), Screen.texts(info));
    }

    @Test
    public void appCardOpensDetailAndRowOpensAppSettings() {
        installAppsWithUsage();
        MainActivity main = home(BATTERY_STATUS_DISCHARGING);
        // With usage granted, the box at position 3 opens the per-app detail screen.
        tap(list(main).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.view_box));
        Intent intent = started();
        assertEquals(AppBatteryDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(AppBatteryDetailActivity.class, intent).setup().get();
        // Rows are filled after setup, so the looper is idled before they are read.
        settle();
        // The first row is the heaviest user, App 6, and its progress bar holds 32, the
        // whole-number part of 32.0%.
        View row = list(detail).getChildAt(0);
        assertEquals(List.of("App 6", "32.0%", "Uses 32.0% of the battery"), Screen.texts(row));
        assertEquals(32, ((ProgressBar) row.findViewById(R.id.pb_battery_percent)).getProgress());
        // The detail list shows all six apps, not only the top five shown on the home card.
        assertEquals(6, list(detail).getAdapter().getItemCount());

        // Tapping a row opens the system details screen for that package, with data
        // "package:<name>".
        tap(row);
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.app6", settings.getDataString());
    }

    @Test
    public void homeAdAtPositionOneReportsReqShowAndClick() {
        MainActivity main = home(BATTERY_STATUS_DISCHARGING);
        // Position 1 holds the home ad, placement 1065.
        View ad = list(main).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(List.of("Test ad 1065", "A plain test ad for placement 1065.", "Install"), Screen.texts(ad));
        // Tapping the ad's name counts as a click.
        tap(ad.findViewById(R.id.tv_name));
        List<String> events = new ArrayList<>();
        // Every recorded event must be for HOME and 1065. The regex keeps only the ad_event value,
        // and the order is checked as recorded.
        for (String event : server.events) {
            assertTrue(event, event.contains("\"ad_postion\":\"HOME\",\"ad_id\":\"1065\""));
            events.add(event.replaceAll(".*\"ad_event\":\"(\\w+)\".*", "$1"));
        }
        assertEquals(List.of("req", "show", "click"), events);

        // A second ad arrives: each ad row holds its own ad only.
        TextView second = new TextView(main);
        second.setText("Second ad");
        ((CardAdapter) list(main).getAdapter()).insertView(1, second);
        settle();
        // Each ad holder must contain only its own view, with the earlier ad's content not left
        // inside it.
        assertEquals(List.of("Second ad"), Screen.texts(list(main).findViewHolderForAdapterPosition(1).itemView));
        assertEquals("Test ad 1065", Screen.texts(list(main).findViewHolderForAdapterPosition(2).itemView).get(0));
    }
}
