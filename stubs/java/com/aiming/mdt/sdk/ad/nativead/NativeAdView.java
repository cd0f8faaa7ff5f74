// Stand-in for the ad SDK's native ad container view, so the app's code runs here; not the SDK.
package com.aiming.mdt.sdk.ad.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** Holds the app's ad layout; a tap on any call-to-action view reports onADClick. */
public class NativeAdView extends FrameLayout {

    private final NativeAd nativeAd;

    NativeAdView(Context context, NativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }

    public void addAdView(View adView) {
        addView(adView);
    }

    public void setCallToActionViews(List<View> views) {
        if (views == null) {
            return;
        }
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd != null && nativeAd.getListener() != null) {
                    nativeAd.getListener().onADClick(nativeAd.getAdInfo());
                }
            }
        };
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
    }
}
