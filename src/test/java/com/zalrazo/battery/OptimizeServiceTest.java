/*
 * Robolectric tests of the optimize run with OptimizeService, an accessibility service, enabled.
 * For each app, OptimizeActivity opens the app's details settings screen, and the service clicks
 * the force-stop button and then the confirm dialog's OK in accessibility trees the test supplies.
 * The service then starts OptimizeActivity again for the next app. While the run lasts, an
 * OptimizeFloatView window shows progress and a Stop button. Each step pairs expectDetailsOf,
 * which takes the details intent and stops the optimize screen, with feed calls and back, which
 * delivers the return intent to the same controller.
 */
package com.zalrazo.battery;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.welsalor.battery.R;
import com.zalrazo.battery.view.OptimizeFloatView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Optimize through OptimizeService, the float over the app-details screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimizeServiceTest {
    static final int CLICK = AccessibilityNodeInfo.ACTION_CLICK;
    Application app;
    OptimizeService service;
    ActivityController<OptimizeActivity> optimize;

    /** Overlays allowed and OptimizeService on; the Home button's run started, the float shown. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same three apps as OptimizeTest, so the run goes through Mail, Game and Chat in that
        // order.
        OptimizeTest.installApps(app);
        ShadowSettings.setCanDrawOverlays(true);
        // Both settings mark OptimizeService as enabled, and with overlays allowed the optimize
        // tap starts OptimizeActivity directly, with no prompt.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.welsalor.battery/com.zalrazo.battery.OptimizeService");
        // setupService creates the service; the tests then drive it by calling
        // onAccessibilityEvent themselves.
        service = Robolectric.setupService(OptimizeService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Home list (two placeholders, the three apps, a footer) loads in the background.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        OptimizeTest.waitFor(() -> list.getAdapter().getItemCount() >= 6);
        main.findViewById(R.id.btn_optimize).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The packages extra lists all three apps, in usage order.
        assertEquals(Arrays.asList(OptimizeTest.PKGS), intent.getStringArrayListExtra("packages"));
        optimize = Robolectric.buildActivity(OptimizeActivity.class, intent).setup();
    }

    static AccessibilityNodeInfo node(String id, String text, boolean clickable, boolean enabled,
                                      AccessibilityNodeInfo... children) {
        // The shadow's addChild builds the tree without any real window behind it.
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setViewIdResourceName(id);
        n.setText(text);
        n.setClickable(clickable);
        n.setEnabled(enabled);
        for (AccessibilityNodeInfo c : children) shadowOf(n).addChild(c);
        return n;
    }

    /** A window event from pkg with root as the active window's content. */
    void feed(String pkg, AccessibilityNodeInfo root) {
        // The root is set before the event is delivered, because the service reads the active
        // window's content while handling the event.
        shadowOf(service).setRootInActiveWindow(root);
        // The event is delivered on the test thread by calling onAccessibilityEvent directly.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
    }

    /** The app-details screen this run opened: for pkg, left in front of the optimize screen. */
    void expectDetailsOf(String pkg) {
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + pkg, details.getDataString());
        // Pausing and stopping the controller matches the settings screen covering
        // OptimizeActivity.
        optimize.pause().stop();
    }

    /** The service's way back to the optimize screen, which then goes on. */
    void back() {
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(OptimizeActivity.class.getName(), back.getComponent().getClassName());
        // newIntent delivers the return intent, then restart and resume bring the screen back to
        // the front; idling runs what it posts to move on to the next app.
        optimize.newIntent(back).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View floatView() {
        // Searches the windows held by the WindowManager shadow; null once the float has been
        // removed.
        for (View v : OptimizeTest.windows()) if (v instanceof OptimizeFloatView) return v;
        return null;
    }

    @Test
    public void serviceForceStopsEachAppWhileTheFloatShowsItThenResult() throws Exception {
        // Labels in the same order as PKGS.
        String[] names = {"Mail", "Game", "Chat"};
        for (int i = 0; i < 3; i++) {
            expectDetailsOf(OptimizeTest.PKGS[i]);
            // The float names the current app and its place in the run, for example "App 2 of 3"
            // for Game.
            assertEquals(Arrays.asList("Optimizing " + names[i], "App " + (i + 1) + " of 3", "0.0 s", "Stop"),
                    Screen.texts(floatView()));
            // Newer settings screens: the label inside a clickable action button of another id.
            AccessibilityNodeInfo label = node(null, "FORCE STOP", false, true);
            AccessibilityNodeInfo button = node("com.android.settings:id/button3", null, true, true, label);
            AccessibilityNodeInfo older = node("com.android.settings:id/force_stop_button", "Force stop", true, true);
            // The first app uses the newer button layout and the other two the force_stop_button
            // id; both layouts must be clicked.
            AccessibilityNodeInfo stop = i == 0 ? button : older;
            // The root holds a text with the app's name next to the button.
            feed("com.android.settings", node(null, null, false, true, node(null, names[i], false, true), stop));
            // Exactly one click, made on the clickable node.
            assertEquals(Collections.singletonList(CLICK), shadowOf(stop).getPerformedActions());
            AccessibilityNodeInfo ok = node("android:id/button1", "OK", true, true);
            AccessibilityNodeInfo cancel = node("android:id/button2", "Cancel", true, true);
            // The confirm dialog: OK (button1) must be clicked and Cancel (button2) never.
            feed("com.android.settings", node(null, null, false, true, node(null, "Force stop?", false, true), cancel, ok));
            assertEquals(Collections.singletonList(CLICK), shadowOf(ok).getPerformedActions());
            assertTrue(shadowOf(cancel).getPerformedActions().isEmpty());
            back();
        }
        // After the third app the float is gone and the optimize screen shows "Optimal".
        assertNull(floatView());
        assertTrue(Screen.texts(optimize.get()).contains("Optimal"));
        Screen.shot(optimize.get(), "optimize_service_result");
        // Nothing else is started once the run has ended.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stoppedAppIsPassedOwnWindowsIgnoredAndTheFloatsStopEndsTheRun() throws Exception {
        expectDetailsOf("com.example.mail");
        // The float's own window events do nothing.
        AccessibilityNodeInfo own = node("com.android.settings:id/force_stop_button", "Force stop", true, true);
        // A tree with a force-stop button is ignored when the event comes from the app's own
        // package, and no screen is started.
        feed("com.welsalor.battery", node(null, null, false, true, own));
        assertTrue(shadowOf(own).getPerformedActions().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // An app already stopped has its force-stop button disabled: it is done at once.
        AccessibilityNodeInfo disabled = node("com.android.settings:id/force_stop_button", "Force stop", true, false);
        // Because the button is disabled it is not clicked, and the service returns to the
        // optimize screen at once.
        feed("com.android.settings", node(null, null, false, true, disabled));
        assertTrue(shadowOf(disabled).getPerformedActions().isEmpty());
        back();

        expectDetailsOf("com.example.game");
        // Stop on the float sends the run back to the optimize screen, which then shows the
        // result.
        floatView().findViewById(R.id.tv_float_btn).performClick();
        back();
        assertNull(floatView());
        assertTrue(Screen.texts(optimize.get()).contains("Optimal"));
        // The run is over: a settings screen no longer gets pressed.
        AccessibilityNodeInfo late = node("com.android.settings:id/force_stop_button", "Force stop", true, true);
        feed("com.android.settings", node(null, null, false, true, late));
        assertTrue(shadowOf(late).getPerformedActions().isEmpty());
    }
}
