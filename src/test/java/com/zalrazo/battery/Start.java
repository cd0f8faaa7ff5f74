package com.zalrazo.battery;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import com.zalrazo.standin.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the stand-in server behind the JVM proxy setting, then the app
 * as Android starts it: the manifest's Application, then its launcher activity, whose started
 * services run; then a battery broadcast. Writes
 * target/screens/start.png and prints the screen's texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Android runs the services the app started, a running one started again; Robolectric
        // only records the starts.
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        Intent started;
        for (int id = 1; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; id++) {
            String name = started.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            }
            running.get(name).withIntent(started).startCommand(0, id);
        }
        // The device reports its battery, as Android does to registered receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + launcher.getName());
        System.out.println("Screenshot: " + Screen.shot(activity, "start").getAbsolutePath());
        System.out.println("Texts on screen: " + Screen.texts(activity));
    }
}
