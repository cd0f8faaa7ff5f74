// Stand-in for the ad SDK's native ad, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk.ad.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aiming.mdt.sdk.bean.AdInfo;

/**
 * Loads a plain test ad for its placement: loadAd answers onADReady on the main looper with
 * {@link #testAd(String)}, whose images are served by the stand-in server.
 */
public class NativeAd {

    /** Host and path of the stand-in server's images. */
    public static final String IMAGE_BASE = "http://service.example/img/";

    /** When set (by a test), loadAd answers onADFail with this text instead of an ad. */
    public static volatile String loadError;

    private final String placementId;
    private NativeAdListener listener;
    private AdInfo adInfo;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    NativeAdListener getListener() {
        return listener;
    }

    /** The ad last handed to onADReady, or null. */
    AdInfo getAdInfo() {
        return adInfo;
    }

    public void loadAd(Context context) {
        final String error = loadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (error != null) {
                    l.onADFail(error);
                } else {
                    adInfo = testAd(placementId);
                    l.onADReady(adInfo);
                }
            }
        });
    }

    public NativeAdView getNativeAdView(Context context) {
        return new NativeAdView(context, this);
    }

    /** The plain test ad for a placement. */
    private static AdInfo testAd(String placementId) {
        return new AdInfo("Test ad " + placementId,
                "A plain test ad for placement " + placementId + ".",
                "Install",
                IMAGE_BASE + "icon.png",
                new AdInfo.Img(IMAGE_BASE + "cover.png", 600, 314));
    }
}
