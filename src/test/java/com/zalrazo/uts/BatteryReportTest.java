/*
 * Robolectric tests of the reporting path: battery events from EventReporter and Analytics pass
 * through UtsReporter and UtsApi2 to the server behind the JVM proxy, which records each report
 * and can be told which switch value to answer or to fail every upload. Before each test,
 * reflection clears the PrefsHelper and Analytics singletons, the queue is emptied and the
 * server's records reset. Uploads run on other threads, so tests poll with waitFor, which idles
 * the main looper between checks. Stored preferences show the state: uts_switch, uts_ip and
 * offline_log.
 */
package com.zalrazo.uts;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsalor.battery.R;
import com.zalrazo.battery.AboutActivity;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.offline.OfflineUploadService;
import com.zalrazo.standin.ServerRule;
import com.zalrazo.standin.StandInServer;
import com.zalrazo.util.PrefsHelper;
import com.zalrazo.util.UtsReporter;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Battery events through UtsReporter, UtsApi2, UtsUploader and OfflineUploadService; Analytics. */
@RunWith(RobolectricTestRunner.class)
public class BatteryReportTest {

    /**
     * The server runs for the whole class; its records are reset before each test.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    private static final StandInServer server = SERVER.server;
    private Application app;
    private PrefsHelper prefs;

    /**
     * A fresh process: the app's statics still hold the previous test's preferences and queue.
     * The application's UtsApi2.init answer waits on the paused main looper.
     */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the three static fields makes getInstance build a new helper over this test's
        // application.
        for (String name : new String[]{"instance", "preferences", "editor"}) {
            Field f = PrefsHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = Analytics.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        prefs = PrefsHelper.getInstance(app);
        UtsReporter.pushOfflineInfo(app); // switch unknown: empties the queue, sends nothing
        // Resets after the queue push, so no earlier request stays in the records.
        server.reset();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and fails after 10 s; idling the main looper on each pass lets
        // callbacks posted there run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String pref(String key) {
        // A missing key reads as "", which the tests use for an unknown switch.
        return (String) prefs.get(key, "");
    }

    /** Waits for the answer to the application's own UtsApi2.init. */
    private void startupSwitch() throws InterruptedException {
        waitFor(() -> "true".equals(pref("uts_switch")));
    }

    /**
     * Sets the server's answer, runs init again and waits until the app has stored that value.
     */
    private void serverSwitch(String value) throws InterruptedException {
        server.utsSwitch = value;
        UtsApi2.init(app);
        waitFor(() -> value.equals(pref("uts_switch")));
    }

    /** Each report as "slot1 slot2 slot3 ip". */
    private static List<String> reports() {
        List<String> out = new ArrayList<>();
        for (String r : server.reports) {
            // Each recorded body is parsed as JSON and reduced to the three slots and the ip.
            JsonObject o = JsonParser.parseString(r).getAsJsonObject();
            out.add(o.get("dataSlot1").getAsString() + " " + o.get("dataSlot2").getAsString() + " "
                    + o.get("dataSlot3").getAsString() + " " + o.get("ip").getAsString());
        }
        java.util.Collections.sort(out); // sent on parallel io threads
        return out;
    }

    @Test
    public void reportsWaitForTheSwitchThenUpload() throws Exception {
        // Reported before the switch is known: nothing is sent yet and the switch is still empty.
        EventReporter.reportBatteryEvent(app, "HomeContentFragment", "show");
        assertEquals("", pref("uts_switch"));
        assertTrue(server.reports.isEmpty());

        // Once the application's init answer arrives, the queued report is uploaded and the ip
        // from the answer is stored.
        waitFor(() -> server.reports.size() == 1);
        assertEquals("[Battery HomeContentFragment show 127.0.0.1]", reports().toString());
        assertEquals("127.0.0.1", pref("uts_ip"));
        Intent started;
        // Skips other recorded service starts until OfflineUploadService, or until none are left.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(OfflineUploadService.class.getName()));
        assertTrue("OfflineUploadService started", started != null);
    }

    @Test
    public void aSwitchOtherThanTrueDropsReports() throws Exception {
        startupSwitch();
        serverSwitch("false");
        EventReporter.reportBatteryEvent(app, "Dropped", "show");
        // Turning the switch back on pushes the queue, which must not hold the report made while
        // it was off.
        serverSwitch("true"); // pushes the queue: the dropped report is not in it
        EventReporter.reportBatteryEvent(app, "Sent", "show");
        waitFor(() -> server.reports.size() == 1);
        // Waits a little more, so a late upload of the dropped report would show up in the check.
        Thread.sleep(300);
        assertEquals("[Battery Sent show 127.0.0.1]", reports().toString());
    }

    @Test
    public void failedUploadsGoToOfflineLogAndTheServiceSendsThemOneByOne() throws Exception {
        startupSwitch();
        // With every upload failing, each report is appended to offline_log, each entry ending in
        // "|||".
        server.failAll = true;
        EventReporter.reportBatteryEvent(app, "A", "1");
        waitFor(() -> pref("offline_log").endsWith("|||"));
        EventReporter.reportBatteryEvent(app, "B", "2");
        waitFor(() -> pref("offline_log").split("\\|\\|\\|").length == 2);

        // Still failing: the service keeps the log and stops.
        OfflineUploadService failing = Robolectric.buildService(OfflineUploadService.class).create().get();
        // While uploads still fail, the service stops itself and keeps both entries.
        waitFor(() -> shadowOf(failing).isStoppedBySelf());
        assertEquals(2, pref("offline_log").split("\\|\\|\\|").length);

        server.failAll = false;
        server.reset();
        // With the server answering again, the service sends both reports and empties the log.
        OfflineUploadService service = Robolectric.buildService(OfflineUploadService.class).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("[Battery A 1 127.0.0.1, Battery B 2 127.0.0.1]", reports().toString());
        assertEquals("", pref("offline_log"));
    }

    @Test
    public void analyticsFromTheScreensReachTheReporter() throws Exception {
        startupSwitch();
        // Opening About reports "About show", the first of the two reports awaited below.
        Robolectric.buildActivity(AboutActivity.class).setup();
        Analytics analytics = Analytics.getInstance(app);
        // The tracked event reports the resource's text and the given label in its slots.
        analytics.trackEvent(R.string.btnAction, "Cleaner");
        waitFor(() -> server.reports.size() == 2);
        analytics.logEvent("send", "send notification");
        waitFor(() -> server.reports.size() == 3);
        assertEquals("[Battery About show 127.0.0.1, Battery Install Button Cleaner 127.0.0.1, "
                + "Battery send send notification 127.0.0.1]", reports().toString());
    }

    @Test
    public void flushPushesWhatIsQueued() throws Exception {
        startupSwitch();
        // With the switch empty the event is queued; the switch is then set in storage directly,
        // without init, and flush pushes the queue.
        prefs.put("uts_switch", "");
        Analytics.getInstance(app).logEvent("queued", "x");
        prefs.put("uts_switch", "true"); // as stored by an earlier run
        Analytics.getInstance(app).flush();
        waitFor(() -> server.reports.size() == 1);
        assertEquals("[Battery queued x 127.0.0.1]", reports().toString());
    }
}
