package com.zalrazo.battery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.OptimizeFragment;
import com.zalrazo.battery.fragment.OptimizeResultFragment;
import com.zalrazo.battery.model.AppBatteryInfo;
import com.zalrazo.battery.util.DeviceUtils;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Optimize screen. Started plain or with "app", it runs OptimizeFragment and then shows the
 * result. Started through createIntent, it stops the given packages one by one through their
 * app-details settings screens, where OptimizeService presses force stop, while the
 * OptimizeFloatView covers the screen; the result then shows the count the intent carries.
 */
public class OptimizeActivity extends BaseActivity implements OptimizeFragment.OptimizeCallback {
    private static final String KEY_PACKAGES = "packages";
    private static final String KEY_COUNT = "count";

    /** The package whose settings screen is open for OptimizeService, or null. */
    private static volatile String optimizingPackage;

    private ArrayList<String> packages;
    private int next;
    private boolean running;
    private boolean resultShown;
    /** The count of a plain run that ended while this screen was stopped, or null. */
    private Integer pendingCount;
    private long startTime;

    /**
     * Carries the package names of the AppBatteryInfo entries of items and count for the result screen (-1 shows "Optimal").
     */
    public static Intent createIntent(Context context, List<Object> items, int count) {
        ArrayList<String> packages = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof AppBatteryInfo) {
                packages.add(((AppBatteryInfo) item).pakName);
            }
        }
        Intent intent = new Intent(context, OptimizeActivity.class);
        intent.putStringArrayListExtra(KEY_PACKAGES, packages);
        intent.putExtra(KEY_COUNT, count);
        return intent;
    }

    static String getOptimizingPackage() {
        return optimizingPackage;
    }

    /**
     * OptimizeService calls this once pkg is stopped: the settings screen above this one is
     * cleared and onResume goes on with the next package.
     */
    static void onPackageStopped(Context context, String pkg) {
        if (pkg == null || !pkg.equals(optimizingPackage)) return;
        optimizingPackage = null;
        Intent intent = new Intent(context, OptimizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packages = getIntent().getStringArrayListExtra(KEY_PACKAGES);
        // A screen rebuilt from saved state does not start the run again.
        if (packages != null && savedInstanceState == null) {
            running = true;
            startTime = SystemClock.elapsedRealtime();
            OverlayManager.getInstance().show(this);
            OverlayManager.getInstance().setStopCallback(() -> {
                running = false;
                optimizingPackage = null;
                // Back to this screen, which then shows the result.
                startActivity(new Intent(this, OptimizeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            });
        }
    }

    @Override
    public Fragment createMainFragment() {
        // During a service run the settings screens are in front; this screen stays blank until
        // the result.
        if (getIntent().hasExtra(KEY_PACKAGES)) return new Fragment();
        return OptimizeFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.optimize));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs first after onCreate and again each time a settings screen gives way to this one:
     * the next package is opened, or the run is over and the result shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingCount != null) {
            showFragment(OptimizeResultFragment.newInstance(pendingCount));
            pendingCount = null;
        }
        if (packages == null || resultShown) return;
        if (running && next < packages.size()) {
            stopNext();
        } else {
            running = false;
            optimizingPackage = null;
            resultShown = true;
            OverlayManager.getInstance().dismiss();
            showFragment(OptimizeResultFragment.newInstance(getIntent().getIntExtra(KEY_COUNT, -1)));
        }
    }

    private void stopNext() {
        String pkg = packages.get(next);
        OverlayManager overlay = OverlayManager.getInstance();
        overlay.setAppIcon(DeviceUtils.getAppIconOrDefault(this, pkg));
        overlay.setAppName(DeviceUtils.getAppLabel(this, pkg));
        overlay.setDescription(next + 1, packages.size());
        overlay.setLevel(next * 100 / packages.size());
        // Time since the run began, in the half seconds the float counts in.
        overlay.setDelayTime((SystemClock.elapsedRealtime() - startTime) / 500);
        next++;
        optimizingPackage = pkg;
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
    }

    @Override
    protected void onDestroy() {
        // Leaving mid-run takes the float and the service's target with it.
        if (running && isFinishing()) {
            optimizingPackage = null;
            OverlayManager.getInstance().dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onOptimizeFinished(int count) {
        // After onSaveInstanceState no fragment may be committed: onResume shows the result.
        if (getSupportFragmentManager().isStateSaved()) {
            pendingCount = count;
        } else {
            showFragment(OptimizeResultFragment.newInstance(count));
        }
    }
}
