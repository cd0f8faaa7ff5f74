/*
 * Sets up the toolbar, starts one native ad load and sends a req event. When the ad is ready, it
 * sends a show event and inflates the ad template into fragment_container, and clicks are reported
 * through the listener. adShown stops a second ready callback from adding a second ad view.
 */
package com.zalrazo.battery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aiming.mdt.sdk.ad.nativead.NativeAd;
import com.aiming.mdt.sdk.ad.nativead.NativeAdListener;
import com.aiming.mdt.sdk.ad.nativead.NativeAdView;
import com.aiming.mdt.sdk.bean.AdInfo;
import com.zalrazo.battery.util.EventReporter;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gift screen opened from the Apps tab: one native ad of the Pock placement under the toolbar,
 * reported with the same req, show and click events as the other ad screens.
 */
public class PockActivity extends AppCompatActivity {
    /**
     * The placement id is also the id sent with every event this screen reports.
     */
    private static final String PLACEMENT_ID = "1068";

    private NativeAd nativeAd;
    /**
     * Reset on each load and set by the first successful showAd, so each load adds at most one ad
     * view.
     */
    private boolean adShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.gift));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadAd();
    }

    private void loadAd() {
        nativeAd = new NativeAd(this, PLACEMENT_ID);
        nativeAd.setListener(new NativeAdListener() {
            // A failed load shows nothing and sends no event, leaving only the toolbar on screen.
            @Override
            public void onADFail(String err) {

            }

            @Override
            public void onADReady(AdInfo adInfo) {
                // Nothing is shown once the screen is going away.
                if (!isFinishing()) {
                    showAd(adInfo);
                }
            }

            @Override
            public void onADClick(AdInfo adInfo) {
                // Sent whenever the SDK reports a click, with the same fields as req and show but
                // the event "click".
                EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming", "POCK", PLACEMENT_ID, "Native",
                        "click", System.currentTimeMillis()));
            }
        });
        // The req event goes out right after the load starts, before any answer, so each load
        // counts one request whether or not an ad arrives.
        nativeAd.loadAd(this);
        adShown = false;
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming", "POCK", PLACEMENT_ID, "Native",
                "req", System.currentTimeMillis()));
    }

    private void showAd(AdInfo adInfo) {
        // Returning early here also skips the show event, so show is only counted for an ad that
        // is actually placed.
        if (nativeAd == null || adInfo == null || adShown) return;
        adShown = true;
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming", "POCK", PLACEMENT_ID, "Native",
                "show", System.currentTimeMillis()));

        View adView = LayoutInflater.from(this).inflate(R.layout.mul_template_ad_content, null);
        ImageView iconView = adView.findViewById(R.id.iv_ad_icon);
        ImageView coverView = adView.findViewById(R.id.ad_iv_covl);
        TextView nameView = adView.findViewById(R.id.tv_name);
        TextView descView = adView.findViewById(R.id.tv_ad_desc);
        TextView actionView = adView.findViewById(R.id.btn_ad_aciton);
        nameView.setText(adInfo.getTitle());
        descView.setText(adInfo.getDesc());
        actionView.setText(adInfo.getCallToActionText());
        // The icon is requested at 300x300, while the cover uses the width and height the ad data
        // gives for its image.
        com.facebook.ads.NativeAd.downloadAndDisplayImage(
                new com.facebook.ads.NativeAd.Image(adInfo.getIconUrl(), 300, 300), iconView);
        com.facebook.ads.NativeAd.downloadAndDisplayImage(new com.facebook.ads.NativeAd.Image(
                adInfo.getImg().getUrl(), adInfo.getImg().getWidth(), adInfo.getImg().getHeight()), coverView);

        // Every visible part of the template is registered as clickable, not only the action
        // button.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(iconView);
        clickableViews.add(coverView);
        clickableViews.add(nameView);
        clickableViews.add(descView);
        clickableViews.add(actionView);
        NativeAdView nativeAdView = nativeAd.getNativeAdView(this);
        nativeAdView.addAdView(adView);
        nativeAdView.setCallToActionViews(clickableViews);
        // The template was inflated without a parent, so this relies on addAdView having given it
        // layout params; they become full width and content height.
        adView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The container is also inflated without a parent and then added as the last child of
        // fragment_container.
        RelativeLayout adContainer = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.native_ad_container, null);
        adContainer.addView(nativeAdView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) findViewById(R.id.fragment_container)).addView(adContainer);
    }
}
