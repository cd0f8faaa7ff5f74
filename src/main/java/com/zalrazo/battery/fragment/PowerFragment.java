/*
 * Builds the power screen: a status bar spacer, a header whose fade follows the list's scroll, and
 * a RecyclerView of three PowerItemMode cards. HomeCardAdapter draws the cards from the shared
 * items list. Card clicks come back through onCardClick, which opens one activity per card tag.
 * The autostart count and the native ad both finish asynchronously and then update powerAdapter,
 * so both depend on onCreateView having created the adapter. The ad path runs from SDK init in
 * onViewCreated to loadAd, then from onADReady to showAd, which hands the finished container to
 * the adapter.
 */
package com.zalrazo.battery.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aiming.mdt.sdk.AdtAds;
import com.aiming.mdt.sdk.Callback;
import com.aiming.mdt.sdk.ad.nativead.NativeAd;
import com.aiming.mdt.sdk.ad.nativead.NativeAdListener;
import com.aiming.mdt.sdk.ad.nativead.NativeAdView;
import com.aiming.mdt.sdk.bean.AdInfo;
import com.zalrazo.battery.AutoStartActivity;
import com.zalrazo.battery.LockScreenActivity;
import com.zalrazo.battery.ModePowerActivity;
import com.zalrazo.battery.adapter.HomeCardAdapter;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.AutoStartManager;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.battery.util.ToolbarFader;
import com.zalrazo.battery.model.PowerItemMode;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Power screen with autostart, power and lock screen cards. A native ad is inserted at the top
 * once ready, and the header fades as the list scrolls.
 */
public class PowerFragment extends Fragment implements HomeCardAdapter.OnCardClickListener {

    /**
     * Backing list shared with HomeCardAdapter. The cards are added after the adapter is set, so a
     * notifyDataSetChanged call follows.
     */
    private List<Object> items = new ArrayList<>();
    private static final String TAG = "PowerFragment";
    private ViewGroup headerContainer;
    private RecyclerView recyclerView;
    private View statusBar;
    private HomeCardAdapter powerAdapter;
    /**
     * Running scroll offset per RecyclerView, kept because onScrolled only reports the change dy.
     */
    private HashMap<Object, Integer> scrollOffsets = new HashMap<>();
    /**
     * Produces the autostart count that onCreate subscribes to.
     */
    private AutoStartManager appCounter;
    /**
     * Application context taken in onCreate. The count subscriber saves through it, and showAd
     * inflates with it instead of the fragment's context.
     */
    private Context appContext;


    public PowerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts autostart apps in the background, stores the result under "app_count_key" and
        // rebinds the cards so the count shows. The count is posted to the main looper, after
        // appContext is set below, and is stored through it even once this fragment is gone.
        appCounter = new AutoStartManager(getContext());
        appCounter
                .countOpenAutoStart()
                .subscribe(count -> {
                    DeviceUtils.saveInt("app_count_key", count, appContext);
                    // Needs powerAdapter, which exists only once onCreateView has run.
                    powerAdapter.notifyDataSetChanged();
                });
        appContext=getContext().getApplicationContext();
        EventReporter.reportBatteryEvent(getActivity(), "PowerContentFragment", "show");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //native ad
        AdtAds.init(getContext(),"YOUR_ADTIMING_APP_KEY", new Callback() {
            // loadAd runs only after the SDK reports a successful init. On error only a log line
            // is written, and the list keeps its three cards.
            @Override
            public void onSuccess() {
                loadAd();
            }

            @Override
            public void onError(String err) {
                Log.e("Tag", "init....onError..."+err);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen view each time the fragment resumes, not only on first display.
        Analytics.getInstance(getContext()).trackScreen(R.string.power_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.power_fragment, container, false);

        headerContainer = v.findViewById(R.id.header_container);
        recyclerView = v.findViewById(R.id.recyclerView);
        statusBar = v.findViewById(R.id.status_bar);

        // From KitKat on, the status_bar view gets a height of code_status_bar_height converted by
        // dpToPx. Below KitKat it keeps its layout size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DeviceUtils.dpToPx(getResources().getInteger(R.integer.code_status_bar_height), getActivity()));
            statusBar.setLayoutParams(statusBarParams);
        }
        headerContainer.setBackgroundResource(R.drawable.wall_power);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        // Adds top space above the first item only.
        recyclerView.addItemDecoration(new TopMarginDecoration());

        // The start offset is the list's getScrollY(), and each later offset is that value plus
        // every dy received.
        int initScrollOffset = recyclerView.getScrollY();
        scrollOffsets.put(recyclerView, initScrollOffset);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Cumulative offset: starting at 0, scrolls of dy 30 and then dy -10 give offsets
                // 30 and 20. The header fade uses this total.
                int offset = scrollOffsets.get(recyclerView) + dy;
                ToolbarFader.fadeByScroll(PowerFragment.this.getContext(), headerContainer, statusBar, null, R.color.colorPowerHeader, offset);
                scrollOffsets.put(recyclerView, offset);
            }
        });


        // The adapter is attached before the cards are added, then notified once for all three.
        powerAdapter = new HomeCardAdapter(getContext(), items);
        recyclerView.setAdapter(powerAdapter);
        // Card order on screen is autostart, power, lock screen.
        items.add(new PowerItemMode(PowerItemMode.ItemType.AUTOSTART));
        items.add(new PowerItemMode(PowerItemMode.ItemType.POWER));
        items.add(new PowerItemMode(PowerItemMode.ItemType.LOCKSCREEN));
        powerAdapter.notifyDataSetChanged();
        powerAdapter.setOnCardClickListener(this);
        return v;
    }


    @Override
    public void onCardClick(View view, String tag) {
        Intent intent = null;
        if (tag.equals(HomeCardAdapter.depthPowerTag)) {
            intent = new Intent(getContext(), AutoStartActivity.class);
        } else if (tag.equals(HomeCardAdapter.modePowerTag)) {
            intent = new Intent(getContext(), ModePowerActivity.class);
        } else if (tag.equals(HomeCardAdapter.lockScreenTag)) {
            intent = new Intent(getContext(), LockScreenActivity.class);
        }
        getActivity().startActivity(intent);
    }


    private NativeAd nativeAd;
    /**
     * Reset in loadAd, so the show event is reported once per request.
     */
    private boolean adShown=false;
    private void loadAd(){
        //native ad
         nativeAd=new NativeAd(getContext(),"1066");
        nativeAd.setListener(new NativeAdListener() {
            @Override
            public void onADFail(String err) {

            }

            @Override
            public void onADReady(AdInfo adInfo) {
                // The ad is skipped only when the activity is gone or finishing. There is no
                // one-shot flag as on the result screen, so each ready callback goes to showAd.
                if (getActivity()!=null&&!getActivity().isFinishing()){
                    showAd("1066",adInfo);
                }
            }

            @Override
            public void onADClick(AdInfo adInfo) {
                // Click event. The request and show events below use the same POWER placement
                // fields.
                EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","POWER","1066","Native",
                        "click", System.currentTimeMillis()));
            }
        });
        nativeAd.loadAd(getContext());
        adShown=false;
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","POWER","1066","Native",
                "req", System.currentTimeMillis()));
    }

    private void showAd(String id, AdInfo adInfo){
        // Nothing is shown without an ad object or ready data.
        if(nativeAd ==null||adInfo==null) return;

        // The show event is sent only for the first showAd after a loadAd.
        if (!adShown)
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","POWER",id,"Native",
                "show", System.currentTimeMillis()));
       adShown=true;

        //ad item view
        View adView = LayoutInflater.from(appContext).inflate(R.layout.power_ad_layout, null);
        // This template has no cover image, so only the icon is downloaded and four views are
        // clickable.
        ImageView iv_ad_icon = adView.findViewById(R.id.iv_ad_icon);
        TextView tv_ad_name = adView.findViewById(R.id.tv_ad_name);
        TextView tv_ad_desc = adView.findViewById(R.id.tv_ad_desc);
        TextView btn_ad_aciton = adView.findViewById(R.id.btn_ad_aciton);

        //item data init
        tv_ad_name.setText(adInfo.getTitle());
        tv_ad_desc.setText(adInfo.getDesc());
        btn_ad_aciton.setText(adInfo.getCallToActionText());

        //ad picture
        com.facebook.ads.NativeAd.downloadAndDisplayImage(new com.facebook.ads.NativeAd.Image(adInfo.getIconUrl(),300,300), iv_ad_icon);


        //A list of clickable views needs to be added such as below;
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(iv_ad_icon);
        clickableViews.add(tv_ad_name);
        clickableViews.add(tv_ad_desc);
        clickableViews.add(btn_ad_aciton);

        // The template goes into the SDK's NativeAdView, which also receives the clickable views.
        NativeAdView nativeAdView = nativeAd.getNativeAdView(getContext());
        nativeAdView.addAdView(adView);
        nativeAdView.setCallToActionViews(clickableViews);


        // Wraps the ad in native_ad_container, inflated with the application context like the
        // template.
        RelativeLayout adContainer= (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.native_ad_container,null);
        // Stretches the template to full width and content height through its existing layout
        // params.
        adView.getLayoutParams().width=RelativeLayout.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height=RelativeLayout.LayoutParams.WRAP_CONTENT;

        RelativeLayout.LayoutParams  adParams= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.END_OF);
        adContainer.addView(nativeAdView,adParams);


        // The container is inserted at position 0, above the cards.
        powerAdapter.setNativeAd(nativeAd);
        powerAdapter.insertView(0, adContainer);

    }


    /**
     * Gives a top margin of list_margin_top, converted by dpToPx, to adapter positions below 1.
     * That is position 0, and also NO_POSITION (-1), such as a holder being removed.
     */
    public static class TopMarginDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            Context c = parent.getContext();
            if (holder.getAdapterPosition() < 1) {
                outRect.top = Math.round(DeviceUtils.dpToPx(c.getResources().getInteger(R.integer.list_margin_top), c));
            }

        }
    }


}
