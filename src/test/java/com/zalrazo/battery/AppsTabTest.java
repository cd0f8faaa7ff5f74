/*
 * Robolectric tests of MainActivity's Apps tab, which loads a recommended-app list from the
 * StandInServer through the HTTP proxy and shows it in a RecyclerView. They also cover the tab's
 * gift button, which opens PockActivity. appsTab opens the tab, waits until the progress bar is no
 * longer visible, then saves a screenshot. browser builds ResolveInfo entries so the install
 * button's view intent has two possible handlers, only one flagged as a system app. The error test
 * points http.proxyPort at a port with no listener and puts the server's port back afterwards.
 */
package com.zalrazo.battery;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.welsalor.battery.R;
import com.zalrazo.standin.ServerRule;
import com.zalrazo.standin.StandInServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Recommended apps on the Apps tab, the gift screen; the stand-in server behind the proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class AppsTabTest {
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    private static final StandInServer server = SERVER.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        server.reset();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls of 50 ms, about 10 s, idling the main looper each time. The final
        // assertTrue fails only if the condition still does not hold after the last poll.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** MainActivity, Apps tab tapped; returns the tab's view once its spinner has gone. */
    private View appsTab(String shot) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap adds the tab's fragment, and idling runs the pending transaction so
        // findFragmentByTag("tab2") can find it.
        main.findViewById(R.id.tab_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentByTag("tab2").getView();
        // The error test expects the spinner to be hidden as well, so this wait serves both
        // success and failure.
        waitFor(() -> tab.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE);
        Screen.shot(main, shot);
        return tab;
    }

    /**
     * Fills only package, activity name and the FLAG_SYSTEM bit. The flag is the only difference
     * between the two entries.
     */
    private static ResolveInfo browser(String pkg, boolean system) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Browser";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return ri;
    }

    @Test
    public void recommendedAppsListAndInstallOpensSystemBrowser() throws Exception {
        String url = "http://service.example/apps/sample-notes";
        // The non-system entry is listed first, so opening the system browser shows a choice by
        // flag and not just the first match.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                Arrays.asList(browser("com.example.other", false), browser("com.example.browser", true)));
        View tab = appsTab("apps_tab");
        // lang-str follows Robolectric's default locale, en_US.
        assertTrue(server.requests.contains("GET http://service.example/ads?ad-set=kingo_battery&lang-str=en_US"));
        assertTrue(Screen.texts(tab).containsAll(Arrays.asList("Sample Notes", "A plain note-taking app (test data).",
                "Sample Weather", "Sample Files", "Browse and tidy your files (test data).")));
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(4, list.getAdapter().getItemCount()); // three apps and the placeholder row
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The first row's rating is 4.5 stars, checked to within 0.01.
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.star)).getRating(), 0.01f);
        // The icon is set some time after the row is bound, so the test waits for a drawable.
        waitFor(() -> ((ImageView) row.findViewById(R.id.app_icon)).getDrawable() != null);

        row.findViewById(R.id.btn_install).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
        // Of the two handlers registered above, the one with FLAG_SYSTEM is started.
        assertEquals("com.example.browser", open.getComponent().getPackageName());
        // The click is also reported, with AD_CLICK in dataSlot2 and the app's title in dataSlot3.
        waitFor(() -> server.reports.stream().anyMatch(r -> r.contains("\"dataSlot2\":\"AD_CLICK\",\"dataSlot3\":\"Sample Notes\"")));

        // "install_apk" has no handler: its button opens nothing, also in a row reused from a browser row.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(0);
        // Binding item 2 into the holder that showed item 0 checks that the earlier bind's
        // open-browser action does not survive in the holder.
        list.getAdapter().bindViewHolder(reused, 2);
        reused.itemView.findViewById(R.id.btn_install).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverErrorOrNoServerHidesSpinnerAndLeavesList() throws Exception {
        // Every server request fails, so the tab must recover from an error response.
        server.failAll = true;
        View tab = appsTab("apps_tab_error");
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET http://service.example/ads?")));
        assertEquals(View.GONE, tab.findViewById(R.id.pb_progress).getVisibility());
        // After an error nothing is listed, not even the placeholder row that a successful load
        // adds.
        assertEquals(0, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        int deadPort;
        // Port 0 asks the system for a free port. Closing the socket at once leaves a port with no
        // listener, so proxied connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        try {
            tab = appsTab("apps_tab_no_server");
        } finally {
            // Restored in finally so later tests reach the server again even if the tab never
            // finished loading.
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        assertEquals(View.GONE, tab.findViewById(R.id.pb_progress).getVisibility());
        assertEquals(0, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void giftOpensPockActivityWithItsAd() throws Exception {
        View tab = appsTab("apps_tab_gift");
        tab.findViewById(R.id.btn_app_gift).performClick();
        Intent gift = shadowOf(app).getNextStartedActivity();
        assertEquals(PockActivity.class.getName(), gift.getComponent().getClassName());
        // Built from the captured intent so PockActivity receives whatever extras the gift button
        // put in it.
        PockActivity pock = Robolectric.buildActivity(PockActivity.class, gift).setup().get();
        // The full text list: the Gift title, the name and description of the placement 1068 ad,
        // and the Install button.
        assertEquals(Arrays.asList("Gift", "Test ad 1068", "A plain test ad for placement 1068.", "Install"),
                Screen.texts(pock));
        Screen.shot(pock, "pock");
    }
}
