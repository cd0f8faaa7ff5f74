// Stand-in for the ad SDK's native ad listener, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk.ad.nativead;

import com.aiming.mdt.sdk.bean.AdInfo;

public interface NativeAdListener {
    void onADReady(AdInfo adInfo);

    void onADClick(AdInfo adInfo);

    void onADFail(String error);
}
