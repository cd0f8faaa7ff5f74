/*
 * Robolectric tests of ad event reporting. Events built as SendInfo go through EventReporter or
 * UtsApi.sendEvent to the StandInServer. When there is no network or the server fails, they are
 * kept as rows in the DBManager table, and LocalDataService sends those rows later. Before each
 * test, freshProcess clears PrefsHelper's statics, installs a new DBManager and sets a device id,
 * so no earlier test's context or rows carry over. Server events arrive as JSON strings, and
 * adEvents reduces each one to position, id, event and user. waitFor polls while idling the main
 * looper, so work posted there can run during the wait.
 */
package com.welsalor.ad.uts;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsalor.ad.uts.db.DBManager;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.battery.R;
import com.zalrazo.battery.PockActivity;
import com.zalrazo.battery.Screen;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.standin.ServerRule;
import com.zalrazo.standin.StandInServer;
import com.zalrazo.util.PrefsHelper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Ad events through UtsApi.sendEvent, the local_data table and LocalDataService. */
@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    /**
     * Shared by every test through the class rule; freshProcess resets it so each test counts only
     * its own requests.
     */
    private static final StandInServer server = SERVER.server;
    private Application app;

    /** A fresh process: the app's statics still hold the previous test's context and files. */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These three static fields are set to null so the helper does not keep handles built from
        // the previous test's Application.
        for (String name : new String[]{"instance", "preferences", "editor"}) {
            Field f = PrefsHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The constructor is not public, so reflection builds a new DBManager and stores it in
        // sManager, replacing the instance left by the previous test.
        Constructor<DBManager> c = DBManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = DBManager.class.getDeclaredField("sManager");
        f.setAccessible(true);
        f.set(null, c.newInstance());
        // A device always has an ANDROID_ID; Robolectric has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Reset last, after setup, so only traffic from the test body is recorded.
        server.reset();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, and each pass idles the main looper so callbacks
        // queued there run between checks. On timeout it fails the test instead of returning.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int rows() {
        // Number of events still stored in the local table, as returned by queryInfos.
        return DBManager.getInstance().queryInfos().size();
    }

    private static List<String> adEvents() {
        List<String> out = new ArrayList<>();
        for (String e : server.events) {
            // Each recorded body is a JSON object, and the key is spelled ad_postion exactly as
            // the payload uses it.
            JsonObject o = JsonParser.parseString(e).getAsJsonObject();
            out.add(o.get("ad_postion").getAsString() + " " + o.get("ad_id").getAsString() + " "
                    + o.get("ad_event").getAsString() + " " + o.get("user_id").getAsString());
        }
        java.util.Collections.sort(out); // sent on parallel io threads
        return out;
    }

    private static SendInfo event(String name) {
        // Only the event name changes. Position POWER and id 1066 make adEvents render each event
        // as "POWER 1066 <event> <user id>".
        return new SendInfo("GooglePlay", "Adtiming", "POWER", "1066", "Native", name, 1000L);
    }

    @Test
    public void giftScreenReportsReqShowAndClickToTheServer() throws Exception {
        // Opening the gift screen loads its ad, which sends req and show, so two events must
        // arrive before the click.
        PockActivity activity = Robolectric.buildActivity(PockActivity.class).setup().get();
        waitFor(() -> server.events.size() == 2);
        assertTrue(Screen.texts(activity).contains("Test ad 1068"));

        // The install button counts as an ad click and sends the third event.
        activity.findViewById(R.id.btn_ad_aciton).performClick();
        waitFor(() -> server.events.size() == 3);

        // adEvents sorts the list, so "click" comes first alphabetically, not in sending order.
        assertEquals("[POCK 1068 click a1b2c3, POCK 1068 req a1b2c3, POCK 1068 show a1b2c3]",
                adEvents().toString());
        // The uid header equals the ANDROID_ID set in freshProcess, and "MOBILE" matches
        // Robolectric's default active network type.
        Map<String, String> headers = server.eventHeaders.get(0);
        assertEquals("com.welsalor.battery", headers.get("packagename"));
        assertEquals("GooglePlay", headers.get("channel"));
        assertEquals("a1b2c3", headers.get("uid"));
        assertEquals("MOBILE", headers.get("network"));
        // Once every send succeeds, no row may stay in the table.
        waitFor(() -> rows() == 0);
    }

    @Test
    public void offlineOrFailedEventsAreStoredAndLocalDataServiceSendsThemOnce() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the default network can be restored after the offline step.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the event is stored without a send, and the row is counted at
        // once, so storing happens on the calling thread.
        shadowOf(cm).setActiveNetworkInfo(null);
        EventReporter.sendUtsEvent(event("req"));
        assertEquals(1, rows());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Online again, but every request fails. The failed send is also stored, though not
        // immediately, so the test waits for the second row.
        server.failAll = true;
        EventReporter.sendUtsEvent(event("show"));
        waitFor(() -> rows() == 2);
        assertTrue(server.events.isEmpty());

        // Online with stored rows, sendEvent starts LocalDataService.
        Intent started;
        // Skips any other services started along the way until LocalDataService's start intent is
        // found; null means the queue ran out first.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(LocalDataService.class.getName()));
        assertTrue("LocalDataService started", started != null);

        server.failAll = false;
        // Only create() is called, with no startCommand, and that alone must start sending the
        // stored rows.
        ServiceController<LocalDataService> service = Robolectric.buildService(LocalDataService.class, started).create();
        // Both stored events reach the server once and the table ends empty.
        waitFor(() -> server.events.size() == 2 && rows() == 0);
        assertEquals("[POWER 1066 req a1b2c3, POWER 1066 show a1b2c3]", adEvents().toString());
        // The service stops itself after the stored rows are sent.
        assertTrue(shadowOf((Service) service.get()).isStoppedBySelf());
    }

    @Test
    public void sendEventThrowsRushExceptionForNullOrBeforeInit() {
        SendInfo info = event("req");
        try {
            // A null event is rejected with RushException.
            UtsApi.sendEvent(null);
            fail("null event sent");
        } catch (RushException expected) {
        }
        // Calling init with null puts UtsApi back into the state before init, so the next send
        // must throw.
        UtsApi.init(null);
        try {
            UtsApi.sendEvent(info);
            fail("sent before init");
        } catch (RushException expected) {
        } finally {
            // Restored in finally so tests that run later in this process find UtsApi set up with
            // the Application.
            UtsApi.init(app);
        }
    }
}
