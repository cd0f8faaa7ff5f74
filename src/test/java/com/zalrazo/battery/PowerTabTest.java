/*
 * Robolectric tests of the main screen's power tab cards, the auto start list with its root-only
 * switches, a worker's pending queue and the lock screen toggle. Before each test the package
 * manager shadow gets four packages with boot-completed receivers, one receiver disabled and one
 * package marked as system, so the auto start code has known input. FakeRoot takes the place of
 * RootShell where the shadow is configured, so a test chooses rootedness and reads back commands
 * instead of running a shell. await polls a condition while idling the main looper, for work that
 * ends on other threads. The power tab counts as loaded once the stored app count is no longer -1.
 */
package com.zalrazo.battery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aiming.mdt.sdk.ad.nativead.NativeAd;
import com.welsalor.battery.R;
import com.zalrazo.battery.adapter.HomeCardAdapter;
import com.zalrazo.battery.model.AutoStartAppInfo;
import com.zalrazo.battery.util.AutoStartManager;
import com.zalrazo.battery.util.AutoStartWorker;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.RootShell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Power cards, auto start, lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PowerTabTest {

    /** A rooted device stands in here: records the commands instead of running su. */
    @Implements(RootShell.class)
    public static class FakeRoot {
        /**
         * isRooted returns this; tests set it before a toggle so that the same screen sees the
         * change.
         */
        static boolean rooted;
        /**
         * A thread-safe list, so the test thread can read it while another thread adds commands.
         */
        static final List<String> commands = new CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean isRooted() {
            return rooted;
        }

        @Implementation
        protected static void runCommand(String cmd, boolean root, boolean sync, long timeout) {
            // With cmd "x", root true and sync true this records "su sync: x"; with both false it
            // records "sh: x".
            commands.add((root ? "su" : "sh") + (sync ? " sync: " : ": ") + cmd);
        }
    }

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /** Non-system mail (two boot receivers) and news, chat with its receiver off, a system app. */
    @Before
    public void installApps() {
        install("com.example.mail", 0, "Boot", "Sync$Inner");
        install("com.example.news", 0, "Boot");
        install("com.example.chat", 0, "Boot");
        install("com.example.sys", ApplicationInfo.FLAG_SYSTEM, "Boot");
        // Disabling chat's receiver after install places chat in the disabled group that the auto
        // start test expects.
        pm.setComponentEnabledSetting(new ComponentName("com.example.chat", "com.example.chat.Boot"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private void install(String pkg, int flags, String... receivers) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = flags;
        // Strips the 12-character "com.example." prefix, so the labels are "mail", "news", "chat"
        // and "sys".
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(12);
        shadowOf(pm).installPackage(pi);
        for (String r : receivers) {
            ActivityInfo ai = new ActivityInfo();
            // Class names are built from the package, for example "com.example.mail.Sync$Inner".
            ai.name = pkg + "." + r;
            ai.packageName = pkg;
            ai.applicationInfo = pi.applicationInfo;
            shadowOf(pm).addOrUpdateReceiver(ai);
            // Each receiver gets a BOOT_COMPLETED filter, which is what makes it a boot receiver
            // to the code under test.
            shadowOf(pm).addIntentFilterForReceiver(new ComponentName(pkg, ai.name),
                    new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
    }

    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling between sleeps runs the main-thread callbacks that background work posts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The view under root whose TextView child `id` shows text. */
    static View find(View root, int id, String text) {
        TextView t = root.findViewById(id);
        // findViewById returns only the first match, so a list matches only when its first row
        // shows the text. For any other row the search goes down until a view's first match is the
        // wanted one, and the caller then finds that row's other children from the result.
        if (t != null && text.equals(t.getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static MainActivity powerTab() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a.findViewById(R.id.tab_power));
        // -1 stands for "not counted yet"; the ad test below writes this value itself to reset the
        // key.
        await(() -> DeviceUtils.getSavedInt("app_count_key", a) != -1);
        return a;
    }

    @Test
    public void powerTabCardsAdAndFade() throws Exception {
        // With loadError set, this first tab is built without an ad. Clearing it straight after
        // lets the second powerTab call below show the test ad.
        NativeAd.loadError = "no fill";
        MainActivity a = powerTab();
        NativeAd.loadError = null;
        // The count arrives after the cards are bound; with no ad to rebind them it must show too.
        assertTrue(Screen.texts(a).contains("2 apps start at boot"));
        View tab = a.getSupportFragmentManager().findFragmentByTag("tab1").getView();
        View header = tab.findViewById(R.id.header_container);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // Scrolling 100 px and idling lets the scroll listener lower the header's alpha.
        list.scrollBy(0, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(header.getAlpha() < 1f);
        tap(find(list, R.id.tv_power_title, "Auto start").findViewById(R.id.view_box));
        // getNextStartedActivity pops the started intents in order, so each card's intent is
        // checked separately.
        assertEquals(AutoStartActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(find(list, R.id.tv_power_title, "Power mode").findViewById(R.id.view_box));
        assertEquals(ModePowerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        MainActivity withAd = powerTab();
        List<String> texts = Screen.texts(withAd);
        // The test ad must sit above the first card.
        assertTrue(texts.toString(), texts.indexOf("Test ad 1066") >= 0
                && texts.indexOf("Test ad 1066") < texts.indexOf("Auto start"));
        // A second ad arrives: each ad row holds its own ad only.
        TextView second = new TextView(withAd);
        second.setText("Second ad");
        list = withAd.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.recyclerView);
        ((HomeCardAdapter) list.getAdapter()).insertView(0, second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Second ad"), Screen.texts(list.findViewHolderForAdapterPosition(0).itemView));

        // Leaving before the count arrives: it is still stored.
        DeviceUtils.saveInt("app_count_key", -1, a);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.tab_power).performClick();
        // The activity is destroyed straight after the tap, before any idling.
        left.pause().stop().destroy();
        // 2 counts mail and news: chat's receiver is disabled and sys is a system app.
        await(() -> DeviceUtils.getSavedInt("app_count_key", a) == 2);
    }

    @Test
    @Config(shadows = FakeRoot.class, instrumentedPackages = "com.zalrazo.battery.util")
    public void autoStartGroupsAndRootSwitch() throws Exception {
        // Resets the shadow's static state, which would otherwise carry over from other tests.
        FakeRoot.commands.clear();
        FakeRoot.rooted = false;
        AutoStartActivity a = open(AutoStartActivity.class);
        String shown = String.join("|", Screen.texts(a));
        // Headings and groups appear in this order, and chat is listed under the disabled group.
        assertTrue(shown, shown.matches("Auto start\\|Start at boot\\|.*com.example.mail.*"
                + "\\|Boot start disabled\\|chat\\|com.example.chat"));
        // Neither the system package nor the app's own package is listed.
        assertFalse(shown, shown.contains("com.example.sys") || shown.contains("com.welsalor"));
        // Without root the permission callback runs, which on this channel shows nothing.
        tap(find(a.getWindow().getDecorView(), R.id.tv_app_size, "com.example.mail").findViewById(R.id.switch1));
        assertTrue(FakeRoot.commands.isEmpty());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("warning"));

        // Root granted: the same screen takes the next toggle.
        FakeRoot.rooted = true;
        tap(find(a.getWindow().getDecorView(), R.id.tv_app_size, "com.example.chat").findViewById(R.id.switch1));
        // The toggle runs on another thread, so the test waits for the recorded command.
        await(() -> FakeRoot.commands.size() == 1);
        // Enabling chat writes one pm enable per receiver, each ending in ';', run as su with
        // sync.
        assertEquals("su sync: pm enable com.example.chat/com.example.chat.Boot;", FakeRoot.commands.get(0));
        // A fresh screen, built while rooted, reads the app states again.
        a = open(AutoStartActivity.class);
        tap(find(a.getWindow().getDecorView(), R.id.tv_app_size, "com.example.mail").findViewById(R.id.switch1));
        await(() -> FakeRoot.commands.size() == 2);
        // Both of mail's receivers go into one command. The $ of the nested class name is quoted
        // so that the shell does not read $Inner as a variable.
        assertEquals("su sync: pm disable com.example.mail/com.example.mail.Boot;"
                + "pm disable com.example.mail/com.example.mail.Sync\"$\"Inner;", FakeRoot.commands.get(1));
    }

    private static <T extends Activity> T open(Class<T> c) throws Exception {
        T a = Robolectric.buildActivity(c).setup().get();
        // The list fills in asynchronously, so opening waits until it has at least one row.
        await(() -> ((android.widget.ListView) a.findViewById(R.id.lv_auto_start)).getChildCount() > 0);
        return a;
    }

    /**
     * Exposes the size of the worker's pendingQueue, which the test cannot otherwise read.
     */
    static class Probe extends AutoStartWorker {
        Probe() {
            super(null);
        }

        int queued() {
            return pendingQueue.size();
        }
    }

    /** A second toggle of an app still waiting in the queue takes it out; its flag stays. */
    @Test
    public void workerToggleTwiceCancels() {
        // Takes the first app in the "OPEN" group built from the installed packages.
        AutoStartAppInfo info = new AutoStartManager(RuntimeEnvironment.getApplication())
                .groupAutoStartApps().get("OPEN").get(0);
        Probe worker = new Probe();
        // The flag is set beforehand so that both asserts show that queueing and cancelling leave
        // it alone.
        info.setAutoStart(false);
        worker.toggleQueued(info);
        assertEquals(1, worker.queued());
        assertFalse(info.isAutoStart());
        worker.toggleQueued(info);
        assertEquals(0, worker.queued());
        assertFalse(info.isAutoStart());
    }

    @Test
    public void lockScreenCardOpensScreenThatFlipsAndStoresKey() throws Exception {
        MainActivity main = powerTab();
        View tab = main.getSupportFragmentManager().findFragmentByTag("tab1").getView();
        // The third card, below the ad and the other two: the user scrolls to it.
        ((RecyclerView) tab.findViewById(R.id.recyclerView)).scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        tap(find(tab, R.id.tv_power_title, "Lock screen").findViewById(R.id.view_box));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), open.getComponent().getClassName());
        // The passes depend on each other. The first expects the key to read false, so the screen
        // shows DISABLE and the tap stores true. The second pass then shows ENABLE and its tap
        // stores false.
        for (boolean stored : new boolean[]{false, true}) {
            LockScreenActivity a = Robolectric.buildActivity(LockScreenActivity.class, open).setup().get();
            assertTrue(Screen.texts(a).contains(stored ? "ENABLE" : "DISABLE"));
            tap(a.findViewById(R.id.btn_disable_rv));
            assertEquals(!stored, DeviceUtils.getSavedBoolean("lock_screen_key", a));
            // Each tap also closes the screen.
            assertTrue(a.isFinishing());
        }
    }
}
