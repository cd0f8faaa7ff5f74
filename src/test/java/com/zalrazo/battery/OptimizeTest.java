/*
 * Robolectric tests of the optimize flow started from the Home tab while accessibility is off.
 * They cover the accessibility and overlay prompts, the OptimizeActivity run, the result screen
 * with the optimize ad, and AccessibilityGuideService's overlay. The run is expected to force-stop
 * installed apps that are not in the WhiteListDao table. setUp installs three apps with usage so
 * the order is Mail, Game, Chat. OptimizeServiceTest also uses PKGS, installApps, waitFor and
 * windows. Much of the work runs on background threads, so waitFor polls while moving the main
 * looper's clock forward.
 */
package com.zalrazo.battery;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.welsalor.battery.R;
import com.zalrazo.battery.db.PowerModeDbHelper;
import com.zalrazo.battery.db.WhiteListDao;
import com.zalrazo.battery.model.WhiteListModel;
import com.zalrazo.standin.ServerRule;
import com.zalrazo.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Optimize, accessibility prompt and guide, overlay-permission prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimizeTest {
    /**
     * In usage order; OptimizeServiceTest expects this same order in the packages extra.
     */
    static final String[] PKGS = {"com.example.mail", "com.example.game", "com.example.chat"};
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    static final StandInServer server = SERVER.server;
    Application app;

    /** Three installed apps with usage today: Mail, Game, Chat (most used first). */
    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        installApps(app);
    }

    /** The app keeps one static database handle; closed, the next test opens its own database. */
    @After
    public void closeDatabase() {
        PowerModeDbHelper.getDatabase(app).close();
    }

    static void installApps(Application app) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < PKGS.length; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = PKGS[i];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = PKGS[i];
            p.applicationInfo.nonLocalizedLabel = new String[]{"Mail", "Game", "Chat"}[i];
            shadowOf(app.getPackageManager()).installPackage(p);
            // The host answers each interval only with the stats added under it, and only while the
            // stats' span meets the query's, so the span runs on past the test's clock.
            for (int interval : new int[]{UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_BEST}) {
                // Foreground times of 3000, 2000 and 1000 ms for i = 0, 1 and 2 give the order
                // Mail, Game, Chat.
                shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(interval,
                        UsageStatsBuilder.newBuilder().setPackageName(PKGS[i]).setFirstTimeStamp(now - 5000)
                                .setLastTimeStamp(now + 3600_000).setTotalTimeInForeground(3000 - i * 1000).build());
            }
        }
    }

    /** Bounded wait for background work, letting the main looper (and its clock) run meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 passes, each a 20 ms sleep plus 100 ms of looper time: about 5 s of real time
        // and 25 s of looper time, enough for delays scheduled on the main thread.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails without a message if the condition still does not hold after the last pass.
        assertTrue(done.getAsBoolean());
    }

    static List<View> windows() {
        // Every view the WindowManager shadow holds, including overlays added by services; the
        // guide test treats the last one as the newest.
        return ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
    }

    /** The optimize button of the Home tab, then the dialog it shows. */
    static Dialog tapOptimize(MainActivity main) {
        main.findViewById(R.id.btn_optimize).performClick();
        // The latest dialog may be an older one that is already dismissed, so only a showing
        // dialog is returned; null means the tap showed none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The ad_event values the server got for the optimize ad, as they arrived. */
    static List<String> optimizeAdEvents() {
        List<String> out = new ArrayList<>();
        for (String e : server.events) {
            // Only events for OPTIMIZE and id 1067 are kept, and the regex extracts their ad_event
            // value.
            if (e.contains("\"ad_postion\":\"OPTIMIZE\"") && e.contains("\"ad_id\":\"1067\"")) {
                out.add(e.replaceAll(".*\"ad_event\":\"(\\w+)\".*", "$1"));
            }
        }
        return out;
    }

    @Test
    public void optimizeStopsAppsNotOnSafeListThenShowsResultWithAd() throws Exception {
        // Chat is put in the whitelist, so only Mail and Game should be stopped.
        WhiteListModel safe = new WhiteListModel();
        safe.app_name = "Chat";
        safe.app_pkg_name = "com.example.chat";
        new WhiteListDao(app).insertAll(Arrays.asList(safe));
        // Overlays are allowed, so the tap shows the accessibility prompt only.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Accessibility is off: the prompt's "Not now" optimizes without it.
        Dialog dialog = tapOptimize(main);
        assertEquals(app.getString(R.string.hint_dialog_message_accessibility),
                Screen.texts(dialog.getWindow().getDecorView()).get(0));
        // The left button starts OptimizeActivity with the string extra "app" equal to "app".
        dialog.findViewById(R.id.tv_dialog_left).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OptimizeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("app", intent.getStringExtra("app"));

        ActivityController<OptimizeActivity> run = Robolectric.buildActivity(OptimizeActivity.class, intent).setup();
        OptimizeActivity activity = run.get();
        // 300 ms of looper time so the screenshot shows the run in progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screen.shot(activity, "optimize_running");
        // The user leaves while it runs (Home) and comes back after its end.
        run.pause().saveInstanceState(new Bundle()).stop();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // The apps are force-stopped while the screen is stopped.
        waitFor(() -> shadowOf(am).isPackageForceStopped("com.example.mail")
                && shadowOf(am).isPackageForceStopped("com.example.game"));
        run.restart().resume();
        waitFor(() -> Screen.texts(activity).contains("Optimization done"));
        // Chat, the whitelisted app, is never force-stopped.
        assertFalse(shadowOf(am).isPackageForceStopped("com.example.chat"));
        // Two apps stopped: half a minute each.
        assertTrue(Screen.texts(activity).contains("Battery life extended by 1.0 min"));
        assertTrue(Screen.texts(activity).contains("Test ad 1067"));
        Screen.shot(activity, "optimize_result");
        activity.findViewById(R.id.btn_ad_aciton).performClick();
        waitFor(() -> optimizeAdEvents().size() == 3);
        List<String> events = optimizeAdEvents();
        Collections.sort(events); // each is posted on its own background thread
        assertEquals(Arrays.asList("click", "req", "show"), events);
    }

    @Test
    public void notificationOpensOptimizeWhichGoesStraightToResultWhenAllAppsAreSafe() throws Exception {
        // Only package names are set; app_name stays null.
        List<WhiteListModel> safe = new ArrayList<>();
        for (String pkg : PKGS) {
            WhiteListModel m = new WhiteListModel();
            m.app_pkg_name = pkg;
            safe.add(m);
        }
        new WhiteListDao(app).insertAll(safe);
        // The broadcast sent by the notification; its receiver is expected to start
        // OptimizeActivity, and idling lets that start be queued.
        app.sendBroadcast(new Intent("com.zalrazo.superbattery.OPEN_OPTIMIZE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        OptimizeActivity activity = Robolectric.buildActivity(OptimizeActivity.class, intent).setup().get();
        waitFor(() -> Screen.texts(activity).contains("Optimization done"));
        // No app is stopped, so 0 x half a minute gives 0.0 min.
        assertTrue(Screen.texts(activity).contains("Battery life extended by 0.0 min"));
        for (String pkg : PKGS) {
            assertFalse(shadowOf(app.getSystemService(ActivityManager.class)).isPackageForceStopped(pkg));
        }
    }

    @Test
    public void accessibilityPromptOpensSettingsAndAGuideThatClosesOnTapOrAfterFiveSeconds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With overlays allowed and accessibility off, the prompt's right button opens the
        // accessibility settings.
        tapOptimize(main).findViewById(R.id.tv_dialog_right).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent started;
        // Steps through started services until AccessibilityGuideService's start intent, which the
        // prompt is expected to start along with the settings screen.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(AccessibilityGuideService.class.getName()));

        // Two rounds with the same intent: first the overlay is closed by a tap, then left to its
        // timer.
        for (boolean tap : new boolean[]{true, false}) {
            ServiceController<AccessibilityGuideService> guide =
                    Robolectric.buildService(AccessibilityGuideService.class, started).create().startCommand(0, 1);
            // The newest window is taken as the guide's overlay.
            View overlay = windows().get(windows().size() - 1);
            assertEquals(Arrays.asList("Find Battery Saver in the list", "Battery Saver", "and switch it on"),
                    Screen.texts(overlay));
            if (tap) {
                overlay.performClick();
            } else {
                // The guide's own timer: bounded wait past its five seconds.
                for (int i = 0; i < 100 && !shadowOf(guide.get()).isStoppedBySelf(); i++) Thread.sleep(100);
            }
            assertTrue(shadowOf(guide.get()).isStoppedBySelf());
            guide.destroy();
            // After destroy, that overlay is no longer among the windows.
            assertFalse(windows().contains(overlay));
        }
    }

    @Test
    public void overlayPromptOpensOverlaySettingsOrOptimizesWithoutIt() {
        // Overlays are not allowed in this test, so the first tap shows the overlay prompt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapOptimize(main).findViewById(R.id.tv_dialog_right).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The right button opens the overlay permission screen for this app's package.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.welsalor.battery", intent.getDataString());

        Dialog dialog = tapOptimize(main);
        // A second tap shows the overlay prompt again, recognized by hint_dialog_message rather
        // than the accessibility message.
        assertEquals(app.getString(R.string.hint_dialog_message), Screen.texts(dialog.getWindow().getDecorView()).get(0));
        // The left button goes on without the permission: OptimizeActivity starts and the dialog
        // closes.
        dialog.findViewById(R.id.tv_dialog_left).performClick();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OptimizeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("app", intent.getStringExtra("app"));
        assertFalse(dialog.isShowing());
    }
}
