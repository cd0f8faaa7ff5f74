/*
 * Drives the home screen: a battery header, a scrolling list of cards, an optimize button and a
 * native ad. HomePresenter pushes BatteryInfo into updateBatteryInfo, which redraws the header and
 * keeps the info in slot 0 of items, the list handed to CardAdapter. Each onResume rebuilds that
 * list from AppBatteryPresenter, so slot 0 holds a placeholder until the next battery update. Once
 * the view exists the ad SDK is initialized, and only its success callback loads the ad that
 * showNativeAd gives to the adapter at position 1. The optimize button checks the overlay
 * permission on Android O and later, then the accessibility service, and offers dialogs when
 * either is missing.
 */
package com.zalrazo.battery.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import com.zalrazo.battery.AccessibilityGuideService;
import com.zalrazo.battery.AppBatteryDetailActivity;
import com.zalrazo.battery.BatteryInfoActivity;
import com.zalrazo.battery.OptimizeActivity;
import com.zalrazo.battery.adapter.CardAdapter;
import com.zalrazo.battery.model.BatteryInfo;
import com.zalrazo.battery.presenter.AppBatteryPresenter;
import com.zalrazo.battery.presenter.HomePresenter;
import com.zalrazo.battery.presenter.contract.HomeContract;
import com.zalrazo.util.PrefsHelper;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.battery.util.ToolbarFader;
import com.zalrazo.battery.view.BubbleLayout;
import com.zalrazo.battery.view.HintDialog;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment implements CardAdapter.CardClickListener,
        HomeContract.BatteryInfoListener {
    private static final String logTag = "HomeFragment";
    /**
     * Created in onCreate with this fragment as its listener; onDestroy unregisters it.
     */
    private HomePresenter presenter;
    private BubbleLayout bubbleLayout;
    private ViewGroup headerContainer;
    private TextView healthView;
    private TextView percentView;
    private TextView remainTimeView;
    private ClipDrawable batteryLevel;
    private View statusBar;
    private CardAdapter adapter;
    /**
     * Rows handed to CardAdapter and to OptimizeActivity.createIntent; each change made here is
     * followed by notifyDataSetChanged.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Running scroll total per RecyclerView, summed from onScrolled deltas and used to fade the
     * header.
     */
    private HashMap<Object, Integer> scrollOffsets = new HashMap<Object, Integer>();
    private Context context;
    private Animation glowAnimation;
    private ImageView chargingGlow;
    private NativeAd nativeAd;
    /**
     * Last reading from the presenter; onCardClick reads it for the header card.
     */
    private BatteryInfo batteryInfo;
    /**
     * Lets the "show" event go out once per ad load; loadNativeAd clears it.
     */
    private boolean nativeAdShown = false;
    private static boolean adLoaded;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets the application context rather than the activity.
        presenter = new HomePresenter(getActivity().getApplicationContext(), this);
        // Cached here for later use by updateBatteryInfo and showNativeAd.
        context = getContext();
        EventReporter.reportBatteryEvent(getActivity(), "HomeContentFragment", "show");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, null);

        glowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bright_blue_anim);
        chargingGlow = view.findViewById(R.id.bright_draw);
        if (glowAnimation == null) {
            glowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bright_blue_anim);
        }
        // The glow runs from creation on; updateBatteryInfo hides it and clears the animation once
        // the battery is neither charging nor full.
        chargingGlow.startAnimation(glowAnimation);
        bubbleLayout = view.findViewById(R.id.view_bubble);

        headerContainer = view.findViewById(R.id.header_container);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        healthView = view.findViewById(R.id.battery_health_info);
        percentView = view.findViewById(R.id.tv_battery_percent);
        remainTimeView = view.findViewById(R.id.tv_remain_time);
        ImageView batteryImage = view.findViewById(R.id.iv_battery);
        // The image's drawable must be a LayerDrawable holding a ClipDrawable with id
        // shape_battery_power, or these casts throw ClassCastException; that clip's level later
        // sets how full the icon looks.
        LayerDrawable batteryLayers = (LayerDrawable) batteryImage.getDrawable();
        batteryLevel = (ClipDrawable) batteryLayers.findDrawableByLayerId(R.id.shape_battery_power);

        statusBar = view.findViewById(R.id.status_bar);
        // From KitKat on, the status bar spacer is sized from an integer resource in dp, converted
        // to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            float statusbarHeight = DeviceUtils.dpToPx(
                    getResources().getInteger(R.integer.code_status_bar_height), getActivity());
            FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) statusbarHeight);
            statusBar.setLayoutParams(statusLp);
        }

        final Button optimize = view.findViewById(R.id.btn_optimize);
        optimize.setOnClickListener(v -> {
            // Lollipop and later need the accessibility service before optimizing. Older versions
            // go straight to OptimizeActivity with the "app" extra, the same fallback the dialogs'
            // left buttons use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        //overlay permission
                        showOverlayPermissionDialog();
                        // Without overlay permission the accessibility check is never reached; the
                        // dialog offers either the fallback or the settings page.
                        return;
                    }
                }
                if (DeviceUtils.isAccessibilityServiceEnabled(getActivity())) {
                    // Passes the current rows and -1 to the optimizer.
                    Intent intent = com.zalrazo.battery.OptimizeActivity.createIntent(getActivity(), items, -1);
                    startActivity(intent);
                } else {
                    //Accessibility
                    showAccessibilityDialog();
                }

            } else {
                Intent intent = new Intent(getActivity(), com.zalrazo.battery.OptimizeActivity.class);
                intent.putExtra("app", "app");
                startActivity(intent);
            }
        });

        headerContainer.setBackgroundResource(R.drawable.wall_home);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new TopMarginDecoration());
        // Seeds the map before the listener is added, because onScrolled unboxes the stored value
        // and a missing key would throw NullPointerException.
        int scrollOffset = recyclerView.getScrollY();
        scrollOffsets.put(recyclerView, scrollOffset);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Offsets accumulate: a stored 120 and a dy of 30 give 150, and scrolling back
                // with dy -30 returns to 120. The header fades by this total.
                int offset = scrollOffsets.get(recyclerView) + dy;
                ToolbarFader.fadeByScroll(getContext(), headerContainer, statusBar, optimize,
                        R.color.colorHomeHeader, offset);
                scrollOffsets.put(recyclerView, offset);
            }
        });
        adapter = new CardAdapter(items, getContext());
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        HomePresenter.startService();
        // On Android N and later this prompts each time the view is built while usage access is
        // missing.
        requestUsageAccess();
        return view;
    }

    /**
     * Rebuilds items from per-app usage: two placeholders, at most five apps, then one trailing
     * placeholder. With eight apps, indices 0 to 4 are added and i = 5 breaks, giving 2 + 5 + 1 =
     * 8 rows.
     */
    private void loadItems() {
        AppBatteryPresenter appBatteryPresenter = new AppBatteryPresenter(getContext());
        appBatteryPresenter.setMinPercent(0.0);
        appBatteryPresenter.loadAppBatteryInfo().subscribe(appBatteryInfoList -> {
            // Clearing drops any BatteryInfo in slot 0, which stays a placeholder until
            // updateBatteryInfo sets it again.
            items.clear();
            items.add(0, new Object());
            items.add(1, new Object());
            for (int i = 0; i < appBatteryInfoList.size(); i++) {
                if (i > 4) {
                    break;
                }
                items.add(appBatteryInfoList.get(i));
            }
            items.add(new Object());

            adapter.notifyDataSetChanged();
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ad is requested only from the success callback, so an init error leaves the list
        // without an ad and is just logged.
        AdtAds.init(getContext(), "YOUR_ADTIMING_APP_KEY", new Callback() {

            @Override
            public void onSuccess() {
                loadNativeAd();
            }


            @Override
            public void onError(String s) {
                Log.e("Tag", "init....onError..." + s);
            }
        });

    }

    /**
     * Called by the presenter with each reading. It writes to batteryLevel and the header views,
     * so onCreateView must have run first.
     */
    @Override
    public void updateBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
        if (chargingGlow != null) {
            // The glow shows for CHARGING or FULL, while the bubbles below show only for CHARGING.
            if (batteryInfo.status == BatteryInfo.BatteryStatus.CHARGING ||
                    batteryInfo.status == BatteryInfo.BatteryStatus.FULL) {
                chargingGlow.setVisibility(View.VISIBLE);

                if (glowAnimation != null) {
                    chargingGlow.startAnimation(glowAnimation);
                }

            } else {
                chargingGlow.clearAnimation();
                chargingGlow.setVisibility(View.INVISIBLE);
            }
        }
        // percent is a fraction and ClipDrawable levels run from 0 to 10000, so 0.42 gives 4200
        // and the text "42". The int cast truncates, so 0.999 reads "99".
        batteryLevel.setLevel((int) (batteryInfo.percent * 10000));
        healthView.setText(batteryInfo.healthInfo);
        percentView.setText((int) (batteryInfo.percent * 100) + "");
        remainTimeView.setText(context.getString(R.string.remaining_time_str) + batteryInfo.remainTime);
        bubbleLayout.setVisibility(batteryInfo.status == BatteryInfo.BatteryStatus.CHARGING ?
                View.VISIBLE : View.INVISIBLE);
        // Before loadItems has filled the list, the info becomes its only row; after that it
        // replaces slot 0.
        if (items.size() == 0) {
            items.add(0, batteryInfo);
        } else {
            items.set(0, batteryInfo);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Bubbles restart on every resume, and the app list is reloaded each time as well.
        if (bubbleLayout != null) {
            bubbleLayout.startBubbles();
        }
        loadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume does not restart the glow; the next charging or full update in
        // updateBatteryInfo starts it again.
        if (chargingGlow != null) {
            chargingGlow.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter keeps its listener in a static field, which would hold this fragment.
        HomePresenter.removeListener(this);
    }

    /**
     * Every card click first stores false under "accessibilityservice". The header tag opens
     * BatteryInfoActivity, the cell tag opens AppBatteryDetailActivity, and any other tag does
     * nothing.
     */
    @Override
    public void onCardClick(View v, String text) {
        PrefsHelper preferences = PrefsHelper.getInstance(getContext());
        preferences.put("accessibilityservice", false);

        if (text.equals(CardAdapter.headerTag)) {
            Intent intent = new Intent();
            intent.setClass(getContext(), BatteryInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Needs a prior updateBatteryInfo, since batteryInfo stays null until then.
            intent.putExtra("temperature", batteryInfo.temperature);
            // Voltage is divided by 1000 and given a suffix: 4200 becomes "4.2V".
            intent.putExtra("voltage", (batteryInfo.voltage / 1000f) + "V");
            intent.putExtra("technology", batteryInfo.technology);
            getContext().startActivity(intent);
        } else if (text.equals(CardAdapter.cellTag)) {
            Intent intent = new Intent(getActivity(), AppBatteryDetailActivity.class);
            getActivity().startActivity(intent);
        }
    }

    private void loadNativeAd() {
        // Placement "1065" is the same id sent with every event for this ad.
        nativeAd = new NativeAd(getContext(), "1065");
        nativeAd.setListener(new NativeAdListener() {
            @Override
            public void onADReady(AdInfo adInfo) {
                Log.e("tag", "loadMbAd..onADReady...");


                // The ready callback can arrive after the activity is gone or finishing, and then
                // no view is built.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                showNativeAd("1065", adInfo);
            }

            @Override
            public void onADClick(AdInfo adInfo) {
                EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming",
                        "HOME", "1065", "Native", "click", System.currentTimeMillis()));
            }

            @Override
            public void onADFail(String s) {
                Log.e("tag", "loadMbAd....onADFail..." + s);
            }
        });
        nativeAd.loadAd(getContext());

        // Cleared after the request so the next ready callback sends "show" again.
        nativeAdShown = false;
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming",
                "HOME", "1065", "Native", "req", System.currentTimeMillis()));
    }

    /**
     * Builds the ad card from a template and fills in its title, description and call-to-action
     * text. It loads the icon at 300x300 and the cover at the image's own size through the
     * Facebook NativeAd image helper, then hands the wrapped view to the adapter.
     */
    private void showNativeAd(String adId, AdInfo adInfo) {


        // Returns early when no ad object exists or the callback carried no info.
        if (nativeAd == null || adInfo == null) {
            return;
        }

        if (!nativeAdShown) {
            EventReporter.sendUtsEvent(new SendInfo("GooglePlay", "Adtiming",
                    "HOME", adId, "Native", "show", System.currentTimeMillis()));

        }

        // Set after the check, so a second ready callback for the same load builds the view again
        // without a second "show" event.
        nativeAdShown = true;

        View adView = LayoutInflater.from(context).inflate(R.layout.mul_template_ad_content, null);
        ImageView iconImg = adView.findViewById(R.id.iv_ad_icon);
        ImageView imgCover = adView.findViewById(R.id.ad_iv_covl);
        TextView nameTV = adView.findViewById(R.id.tv_name);
        TextView descTV = adView.findViewById(R.id.tv_ad_desc);
        TextView callActionTV = adView.findViewById(R.id.btn_ad_aciton);
        nameTV.setText(adInfo.getTitle());
        descTV.setText(adInfo.getDesc());
        callActionTV.setText(adInfo.getCallToActionText());

        com.facebook.ads.NativeAd.downloadAndDisplayImage(
                new com.facebook.ads.NativeAd.Image(adInfo.getIconUrl(), 300, 300), iconImg);

        com.facebook.ads.NativeAd.downloadAndDisplayImage(
                new com.facebook.ads.NativeAd.Image(adInfo.getImg().getUrl(), adInfo.getImg().getWidth(), adInfo.getImg().getHeight()), imgCover);
        // All five views act as click targets for the ad.
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(iconImg);
        clickViewList.add(imgCover);
        clickViewList.add(nameTV);
        clickViewList.add(descTV);
        clickViewList.add(callActionTV);

        NativeAdView nativeAdView = nativeAd.getNativeAdView(getContext());
        nativeAdView.addAdView(adView);
        nativeAdView.setCallToActionViews(clickViewList);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.native_ad_container, null);

        adView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.END_OF);
        layout.addView(nativeAdView, layoutParams);


        adapter.setNativeAd(nativeAd);
        // The adapter receives both the ad object and the container, placed at position 1.
        adapter.insertView(1, layout);
    }

    /**
     * Pushes only the first list row down by list_margin_top dp, converted to pixels.
     */
    public static class TopMarginDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            Context context = parent.getContext();
            float margin;
            // getAdapterPosition also returns -1 (NO_POSITION) for a holder not bound to a
            // position, and this test matches that case too.
            if (holder.getAdapterPosition() < 1) {
                margin = DeviceUtils.dpToPx(context.getResources().getInteger(R.integer.list_margin_top), context);
                outRect.top = Math.round(margin);
            }
        }
    }

    private void requestUsageAccess() {
        // Asks only on Android N and later. The left button has no action; the right opens
        // usage-access settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !DeviceUtils.hasUsageStatsAccess(getActivity())) {
            HintDialog dialog = new HintDialog(getActivity());
            dialog.setListener(new HintDialog.ClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            });
            dialog.show();
        }
    }

    /**
     * Dialog for requesting the overlay permission
     */


    private void showOverlayPermissionDialog() {
        // The left button skips the permission and opens OptimizeActivity in the "app" fallback;
        // the right opens the overlay settings page for this package.
        HintDialog dialog = new HintDialog(getActivity());
        dialog.setListener(new HintDialog.ClickListener() {
            @Override
            public void onLeftClick() {
                Intent intent = new Intent(getActivity(), com.zalrazo.battery.OptimizeActivity.class);
                intent.putExtra("app", "app");
                startActivity(intent);
            }

            @Override
            public void onRightClick() {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            }
        });

        dialog.show();
    }

    private void showAccessibilityDialog() {
        // The left button takes the same fallback; the right opens accessibility settings and also
        // starts AccessibilityGuideService.
        HintDialog dialog = new HintDialog(getActivity());
        dialog.setMessage(R.string.hint_dialog_message_accessibility);
        dialog.setListener(new HintDialog.ClickListener() {
            @Override
            public void onLeftClick() {
                Intent intent = new Intent(getActivity(), com.zalrazo.battery.OptimizeActivity.class);
                intent.putExtra("app", "app");
                startActivity(intent);
            }

            @Override
            public void onRightClick() {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                getActivity().startService(AccessibilityGuideService.createIntent(getActivity()));
            }
        });

        dialog.show();
    }


}
