/*
 * Runs once per app process before any component. It records the screen info, sets up the global
 * image loader, starts the battery service and initialises the two Uts reporting APIs.
 */
package com.zalrazo.battery;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrazo.battery.model.ScreenInfo;
import com.zalrazo.battery.presenter.HomePresenter;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.uts.UtsApi2;
import com.welsalor.ad.uts.UtsApi;

public class BatteryApplication extends Application {

    /**
     * Filled in onCreate, so any code that reads it after the application starts sees a value.
     */
    public static ScreenInfo screenInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        screenInfo = DeviceUtils.getScreenInfo(this);
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this).build();
        // ImageLoader must be initialised once before any component uses it, which is why this
        // runs here.
        ImageLoader.getInstance().init(config);
        Intent intent = new Intent(BatteryApplication.this, HomePresenter.BatteryService.class);
        startService(intent);

        UtsApi.init(this);
        UtsApi2.init(this);
    }
}
