/*
 * Robolectric tests that drive four screens through real activity and dialog lifecycles and check
 * what they show and store. The safe-list tests cover adding, submitting and deleting apps against
 * the white_list table, and ticks that must stay with their apps as rows are reused. The settings
 * test checks stored values and the service restart after a change; the about and warning tests
 * check the web pages opened. Helpers put fake packages into the shadow package manager, read
 * saved package names straight from the database, and wait a bounded time for a text to appear or
 * vanish.
 */
package com.zalrazo.battery;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.welsalor.battery.R;
import com.zalrazo.battery.db.PowerModeDbHelper;
import com.zalrazo.battery.db.WhiteListDao;
import com.zalrazo.battery.fragment.WarningDialogFragment;
import com.zalrazo.battery.model.WhiteListModel;
import com.zalrazo.battery.presenter.HomePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Safe list, settings, about, warning dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * The application Robolectric sets up for each test; package installs, preferences and the
     * database all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already queued on the main looper, so posted UI work is done before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until the screen's texts hold (or lack) text; bounded. */
    private static List<String> waitForText(android.app.Activity act, String text, boolean present) throws Exception {
        // The loop only sleeps and rechecks, ending as soon as presence matches or after 100 tries
        // of 50 ms, about 5 s.
        for (int i = 0; i < 100 && Screen.texts(act).contains(text) != present; i++) Thread.sleep(50);
        List<String> texts = Screen.texts(act);
        // The message is the whole text list, so a failure shows everything that was on screen.
        assertEquals(texts.toString(), present, texts.contains(text));
        return texts;
    }

    /**
     * The label is a plain string, so no resources are needed; FLAG_SYSTEM on system=true lets a
     * test check that system apps are left out of the pick list.
     */
    private void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        // Package and process name are both the package name.
        info.applicationInfo.packageName = info.applicationInfo.processName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Reads the stored package names straight from the table, bypassing the screen; sorting makes
     * the assertions independent of row order.
     */
    private List<String> savedPackages() {
        List<String> out = new ArrayList<>();
        try (Cursor c = PowerModeDbHelper.getDatabase(app).rawQuery("SELECT app_pkg_name FROM white_list", null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        Collections.sort(out);
        return out;
    }

    @Test
    public void safeListAddSubmitDelete() throws Exception {
        // Two user apps and one system app; Maps is also stored beforehand, so the list opens with
        // one entry.
        install("com.example.notes", "Notes", false);
        install("com.example.maps", "Maps", false);
        install("com.example.sys", "Sys", true);
        WhiteListModel maps = new WhiteListModel();
        maps.app_name = "Maps";
        maps.app_pkg_name = "com.example.maps";
        new WhiteListDao(app).insertAll(Collections.singletonList(maps));

        // setup() takes the activity to resumed; the controller is kept so the screen can later be
        // left and resumed.
        ActivityController<WhiteListActivity> screen = Robolectric.buildActivity(WhiteListActivity.class).setup();
        WhiteListActivity act = screen.get();
        // Maps comes from the row inserted above.
        waitForText(act, "Maps", true);
        // The add button switches the list to the pick list of installed apps.
        act.findViewById(R.id.btn_white_list_add).performClick();
        idle();
        List<String> pick = waitForText(act, "Notes", true);
        Screen.shot(act, "safe_list_add");
        assertFalse(pick.contains("Maps")); // already listed
        assertFalse(pick.contains("Sys")); // system app
        RecyclerView rv = act.findViewById(R.id.white_list_recycler);
        // Only the rows laid out now are children, so this ticks Notes among the visible rows.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (Screen.texts(rv.getChildAt(i)).contains("Notes")) rv.getChildAt(i).performClick();
        }
        // The submit label counts ticked apps: one after ticking Notes.
        assertTrue(Screen.texts(act).contains("summit(1)"));
        screen.pause().stop().restart().start().resume(); // left and come back to
        act.findViewById(R.id.btn_white_list_add).performClick();
        List<String> list = waitForText(act, "Notes", true);
        // The list shows both stored apps along with the add entry.
        assertTrue(list.containsAll(Arrays.asList("Maps", "add")));
        // After leaving and returning, the table holds both apps, so the ticked Notes was stored;
        // the expected list is sorted like savedPackages.
        assertEquals(Arrays.asList("com.example.maps", "com.example.notes"), savedPackages());

        // The recycler is looked up again instead of using the reference taken before the
        // lifecycle round trip.
        rv = act.findViewById(R.id.white_list_recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Presses the delete button inside Maps' row only, not the row itself.
            if (Screen.texts(rv.getChildAt(i)).contains("Maps")) rv.getChildAt(i).findViewById(R.id.btn_delete).performClick();
        }
        waitForText(act, "Maps", false);
        assertTrue(Screen.texts(act).contains("Notes"));
        // Deleting removes the row from the table, not just from the screen.
        assertEquals(Collections.singletonList("com.example.notes"), savedPackages());
    }

    /** A long pick list: rows reused on scrolling show only their own app's tick. */
    @Test
    public void safeListTicksStayWithTheirApps() throws Exception {
        // Twenty apps, App 10 to App 29, more than one screen holds, so scrolling reuses row
        // views.
        for (int i = 10; i < 30; i++) install("com.example.app" + i, "App " + i, false);
        WhiteListActivity act = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        act.findViewById(R.id.btn_white_list_add).performClick();
        idle();
        waitForText(act, "App 10", true);
        RecyclerView rv = act.findViewById(R.id.white_list_recycler);
        // The first text of the first visible row is taken as the label of the app about to be
        // ticked.
        String ticked = Screen.texts(rv.getChildAt(0)).get(0);
        rv.getChildAt(0).performClick();
        // Scrolls to the last position (19 of 0–19) and back to the top; idling 100 ms lets the
        // scroll and layout finish.
        for (int end : new int[]{19, 0}) {
            rv.scrollToPosition(end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                // Each visible row's box must be checked exactly when that row shows the ticked
                // label; a reused row keeping an old tick fails here.
                assertEquals(Screen.texts(row).toString(), Screen.texts(row).contains(ticked),
                        ((CompoundButton) row.findViewById(R.id.ck_safe_list_box)).isChecked());
            }
        }
        // Scrolling neither adds nor drops a pick: the count is still one.
        assertTrue(Screen.texts(act).contains("summit(1)"));
    }

    @Test
    public void settingsShowStoredValuesAndNotifyChangeRestartsService() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored before the screen opens, so the summary must come from storage.
        prefs.edit().putString("pref_list_temperature_key", "Fahrenheit").commit();
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) ;
        // Each preference shows its title followed by its summary, in list order.
        assertEquals(Arrays.asList("Settings", "Boost charging", "Stop background apps while charging",
                "Language", "English", "Temperature unit", "Fahrenheit (°F)", "Status notification", "On",
                "Auto clean", "Clean up after optimizing"), Screen.texts(act));
        Screen.shot(act, "settings");

        ListView prefsList = act.findViewById(android.R.id.list);
        // Row 3 of the preference list; the view, position and id are passed as performItemClick
        // expects.
        prefsList.performItemClick(prefsList.getChildAt(3), 3, 3); // Status notification
        idle();
        // The latest dialog is the list preference's choice dialog; its row 1 is Off.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1); // Off
        idle();
        // The stored value is "OFF" while the summary shows "Off".
        assertEquals("OFF", prefs.getString("pref_list_notify_key", null));
        assertTrue(Screen.texts(act).contains("Off"));
        // Changing the notification setting starts BatteryService again.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HomePresenter.BatteryService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndFacebookOpensPage() throws Exception {
        AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The screen shows the version as "V1.0".
        assertTrue(Screen.texts(act).contains("V1.0"));
        Screen.shot(act, "about");
        // The button opens its page only after its press effect, so the clock is advanced before
        // the started activity is read.
        act.findViewById(R.id.btn_fb).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the ripple ends
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The page opens as a view intent carrying the address.
        assertEquals("https://www.facebook.com/exampleteam/?ref=ts&fref=ts", open.getDataString());
    }

    @Test
    public void warningAgreeOpensSiteAndDismisses() throws Exception {
        AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WarningDialogFragment warning = new WarningDialogFragment();
        // The commit is asynchronous; idling runs it, so the dialog is showing afterwards.
        act.getSupportFragmentManager().beginTransaction().add(warning, "warning").commit();
        idle();
        Dialog dialog = warning.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Agree"));
        // Agree opens a web page after its press effect, then dismisses the dialog and removes the
        // fragment.
        dialog.findViewById(R.id.ripple_agree).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/", open.getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(warning.isAdded());
    }
}
