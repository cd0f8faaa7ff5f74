package com.zalrazo.battery.presenter.contract;

import com.zalrazo.battery.model.BatteryInfo;

/**
 * What HomePresenter and the home screen say to each other.
 */
public interface HomeContract {

    /**
     * Called on the main thread with each battery change HomePresenter receives.
     */
    interface BatteryInfoListener {
        void updateBatteryInfo(BatteryInfo batteryInfo);
    }
}
