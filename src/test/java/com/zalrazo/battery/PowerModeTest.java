/*
 * Robolectric tests that drive ModePowerActivity through its list rows and detail dialogs, and
 * CustomerModeActivity through its pick dialogs. Each test then checks the system settings, the
 * window brightness, the radios and the rows that PowerModeDao returns. The helpers tap a view and
 * then advance the main looper, and apply reads a mode's dialog before confirming it. stored
 * flattens each mode to "id name light sleep [selected]" so that whole tables compare as lists.
 * form consumes the intent the screen started for a result and passes the form's result back to
 * the screen, so a tap on add or edit must come just before it.
 */
package com.zalrazo.battery;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welsalor.battery.R;
import com.zalrazo.battery.db.PowerModeDao;
import com.zalrazo.battery.db.PowerModeDbHelper;
import com.zalrazo.battery.model.PowerMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Power modes and custom modes, through ModePowerActivity and CustomerModeActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PowerModeTest {

    private ModePowerActivity screen;

    /** The app keeps one static handle; the next test gets a fresh database. */
    @After
    public void closeDatabase() {
        PowerModeDbHelper.getDatabase(screen).close();
    }

    static void tap(View v) {
        v.performClick();
        // Runs the main-looper tasks that fall due within 500 ms of fake clock, so work posted
        // with a delay after the click has finished before the test reads views or dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view_mode);
        // Only rows that are laid out have a holder; for any other row this returns null and the
        // itemView read throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row, reads the detail dialog, taps Apply. */
    private List<String> apply(int position) {
        tap(row(position).findViewById(R.id.mode_item_view_box));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The texts are read while the dialog is still up; after Apply it is dismissed.
        List<String> shown = Screen.texts(dialog.getWindow().getDecorView());
        tap(dialog.findViewById(R.id.btn_apply));
        assertFalse(dialog.isShowing());
        return shown;
    }

    private int setting(String name) {
        // The -1 default tells a setting that was never written apart from any value a mode
        // writes.
        return Settings.System.getInt(screen.getContentResolver(), name, -1);
    }

    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        for (PowerMode m : new PowerModeDao(screen).getAll()) {
            // A Sleep Mode row that is not applied flattens to "2 Sleep Mode 10 15": id, name,
            // brightness percent, sleep seconds.
            rows.add(m.get_id() + " " + m.modelName + " " + m.screenLight + " " + m.screenSleepTime
                    + (m.isSelected() ? " selected" : ""));
        }
        return rows;
    }

    @Test
    public void builtInModesApplyAndMarkSelected() {
        screen = Robolectric.buildActivity(ModePowerActivity.class).setup().get();
        List<String> texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("General Saving", "Sleep Mode",
                "Dim screen, radios off, for the night", "Prolong Standby")));
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        // Both radios are switched on first so that the OFF values in the dialog have something to
        // turn off.
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();

        assertEquals(List.of("Sleep Mode", "Brightness", "10%", "Screen timeout", "15s", "Wi-Fi", "OFF",
                "Bluetooth", "OFF", "Vibrate", "OFF", "Cancel", "Apply"), apply(1));
        // 10% of the 0–255 scale is 25.5, and the stored value is 25; the window itself gets the
        // fraction 0.1.
        assertEquals(25, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0.1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        // The dialog's 15s becomes 15000 ms.
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        apply(0);
        // 50% gives 127, from 127.5; the 60-second sleep becomes 60000 ms.
        assertEquals(127, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(wifi.isWifiEnabled());
        // Only the mode applied last carries the mark, so applying row 0 cleared the mark that row
        // 1 had.
        assertEquals(List.of("1 General Saving 50 60 selected", "2 Sleep Mode 10 15", "3 Prolong Standby 20 30"),
                stored());
        assertTrue(((CompoundButton) row(0).findViewById(R.id.mode_radio_button)).isChecked());
        assertFalse(((CompoundButton) row(1).findViewById(R.id.mode_radio_button)).isChecked());
    }

    /** Without Bluetooth hardware, Apply sets the rest and skips Bluetooth. */
    @Test
    public void applyOnADeviceWithoutBluetooth() {
        // This must be set before the activity is built, so the screen starts without an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        screen = Robolectric.buildActivity(ModePowerActivity.class).setup().get();
        apply(1);
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        // The mark is still stored even though the Bluetooth step was skipped.
        assertEquals("2 Sleep Mode 10 15 selected", stored().get(1));
    }

    /** A database that another version left is rebuilt with the built-in modes. */
    @Test
    public void databaseOfAnotherVersionIsRebuilt() {
        screen = Robolectric.buildActivity(ModePowerActivity.class).setup().get();
        // Stamps the open database with a different version number; closing it makes the next
        // activity reopen the file and meet that version.
        PowerModeDbHelper.getDatabase(screen).setVersion(2);
        closeDatabase();
        screen = Robolectric.buildActivity(ModePowerActivity.class).setup().get();
        // Only the three built-in rows come back, none of them marked.
        assertEquals(List.of("1 General Saving 50 60", "2 Sleep Mode 10 15", "3 Prolong Standby 20 30"),
                stored());
    }

    /** Fills CustomerModeActivity as started by the screen, saves, hands its result back. */
    private CustomerModeActivity form(int light, int timeout, String name) {
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        CustomerModeActivity form = Robolectric.buildActivity(CustomerModeActivity.class, started).setup().get();
        // A choice of -1 leaves that dialog unopened, so the form keeps the value it shows.
        pick(form, R.id.tv_screen_light_select, light);
        pick(form, R.id.tv_screen_timeout_select, timeout);
        if (name != null) {
            ((EditText) form.findViewById(R.id.ed_mode_name)).setText(name);
        }
        tap(form.findViewById(R.id.btn_customer_mode_save));
        // Saving must finish the form, or there is no result to hand back.
        assertTrue(form.isFinishing());
        // Delivers the form's result code and intent to the screen, and idling then lets the
        // screen refresh its list.
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    private static void pick(CustomerModeActivity form, int label, int choice) {
        if (choice < 0) return;
        tap(form.findViewById(label));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the list item at position choice selects that entry, just as a user's tap
        // would.
        dialog.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customModesAddListApplyEditDelete() {
        screen = Robolectric.buildActivity(ModePowerActivity.class).setup().get();
        // Every choice of both dialogs, last ones first: rows 3.. are auto/30min, 100%/10min, ...
        for (int i = 6; i >= 0; i--) {
            tap(screen.findViewById(R.id.btn_add_customer_mode));
            // With no name given, the form keeps its default name.
            form(i, i, null);
        }
        List<String> rows = stored();
        // Ids carry on after the three built-in rows, and default names count up in the order the
        // modes were added. Choice 0 of each dialog gives 10 and 15, the same values as Sleep
        // Mode.
        assertEquals(List.of("4 My mode 1 auto 1800", "5 My mode 2 100 600", "6 My mode 3 50 300",
                "7 My mode 4 40 120", "8 My mode 5 30 60", "9 My mode 6 20 30", "10 My mode 7 10 15"),
                rows.subList(3, 10));
        List<String> texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.contains("My mode 2"));
        // The night description belongs to Sleep Mode alone; custom rows do not repeat it.
        assertEquals(1, Collections.frequency(texts, "Dim screen, radios off, for the night"));

        // Row 4 is My mode 2: 100% becomes 255 and 600 seconds become 600000 ms.
        apply(4);
        assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(600000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(stored().get(4).endsWith("selected"));

        // Edit row 3 (auto, 30min): the form shows what is stored; saved unchanged but the name.
        tap(row(3).findViewById(R.id.btn_mode_edit));
        CustomerModeActivity form = form(-1, -1, "Night");
        List<String> shown = Screen.texts(form);
        assertTrue(shown.toString(), shown.containsAll(List.of("auto", "30min >")));
        assertEquals("4 Night auto 1800", stored().get(3));
        // Still 10 rows, so the edit updated row 4 rather than adding a new one.
        assertEquals(10, stored().size());

        apply(3);
        ContentResolver cr = screen.getContentResolver();
        // An "auto" brightness switches the brightness mode to automatic instead of writing a
        // level.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(1800000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        // Editing the applied mode, even unchanged, keeps its mark.
        tap(row(3).findViewById(R.id.btn_mode_edit));
        form(-1, -1, null);
        assertEquals("4 Night auto 1800 selected", stored().get(3));
        assertTrue(((CompoundButton) row(3).findViewById(R.id.mode_radio_button)).isChecked());

        tap(row(3).findViewById(R.id.btn_mode_delete));
        assertFalse(Screen.texts(screen).contains("Night"));
        // Once id 4 is deleted, index 3 holds the next row, id 5.
        assertEquals("5 My mode 2 100 600", stored().get(3));
        assertEquals(9, stored().size());
    }
}
