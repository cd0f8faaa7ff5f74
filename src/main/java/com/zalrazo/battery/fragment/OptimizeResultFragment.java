/*
 * Shows the result after optimizing: a header with the estimated saved time, followed by a native
 * ad once one is ready. newInstance stores the optimized app count in the arguments, and the
 * header holder reads it back when it is created. onCreateView adds the header before requesting
 * the ad, so the header stays at position 0 and the ad view is appended after it. The ad listener
 * builds the ad view when it is ready and hands it to AdResultAdapter. That adapter's items list
 * mixes a placeholder object for the header with View objects for ads.
 */
package com.zalrazo.battery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class OptimizeResultFragment extends Fragment {

    private AdResultAdapter adapter;
    /**
     * Stays true until the first ready ad is shown. After that, loadAd does nothing and later
     * ready callbacks are ignored.
     */
    private boolean adPending = true;

    /**
     * count is the number of optimized apps. A value of -1 makes the header show Optimal instead
     * of a saved-time figure.
     */
    public static OptimizeResultFragment newInstance(int count) {
        OptimizeResultFragment fragment = new OptimizeResultFragment();
        Bundle args = new Bundle();
        args.putInt(key_count, count);
        fragment.setArguments(args);
        return fragment;
    }

    public OptimizeResultFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportBatteryEvent(getActivity(), "OptimizeResultFragment", "show");

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_optimize_result, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.ad_list_recycler_view);
        adapter = new AdResultAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Sets the insert animation to 1000 ms, which applies to the header inserted with
        // notifyItemInserted just below.
        recyclerView.getItemAnimator().setAddDuration(1000);
        // The header goes in before loadAd, so the ad can only land after it.
        adapter.addHeader();
        loadAd();
        return v;
    }

    private NativeAd nativeAd;
    /**
     * Reset on every load, so the show event is sent once per request and not once per showAd
     * call.
     */
    private boolean adShown=false;
    private void loadAd(){
        if (!adPending) return;
        //native ad
        nativeAd=new NativeAd(getContext(),"1067");
        nativeAd.setListener(new NativeAdListener() {
            @Override
            public void onADFail(String err) {

            }

            @Override
            public void onADReady(AdInfo adInfo) {
                // The ad is shown only for the first ready callback, and only while the activity
                // exists and is not finishing.
                if (adPending&&getActivity()!=null&&!getActivity().isFinishing()){
                   adPending=false;
                    showAd("1067",adInfo);
                }
            }

            @Override
            public void onADClick(AdInfo adInfo) {
                // Click, request and show events carry the same placement fields and differ only
                // in the action and the time.
                EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","OPTIMIZE","1067","Native",
                    "click", System.currentTimeMillis()));
            }
        });
        // The request event below is sent right after loadAd is called, whatever the outcome.
        // onADFail does nothing, so a failed request leaves only the header.
        nativeAd.loadAd(getContext());
        adShown=false;
        EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","OPTIMIZE","1067","Native",
                "req", System.currentTimeMillis()));
    }

    private void showAd(String id, AdInfo adInfo){
        // Returns without changes if no ad object exists or the ready callback gave no data.
        if(nativeAd ==null||adInfo==null) return;


        // adShown makes the show event fire once per loadAd even if showAd runs again.
        if (!adShown)
            EventReporter.sendUtsEvent(new SendInfo("GooglePlay","Adtiming","OPTIMIZE",id,"Native",
                    "show", System.currentTimeMillis()));
        adShown=true;
        //ad item view
        View adView = LayoutInflater.from(getContext()).inflate(R.layout.mul_template_ad_content, null);
        ImageView iv_ad_icon = adView.findViewById(R.id.iv_ad_icon);
        ImageView iv_covl = adView.findViewById(R.id.ad_iv_covl);
        TextView tv_ad_name = adView.findViewById(R.id.tv_name);
        TextView tv_ad_desc = adView.findViewById(R.id.tv_ad_desc);
        TextView btn_ad_aciton = adView.findViewById(R.id.btn_ad_aciton);

        //item data init
        tv_ad_name.setText(adInfo.getTitle());
        tv_ad_desc.setText(adInfo.getDesc());
        btn_ad_aciton.setText(adInfo.getCallToActionText());

        //ad picture
        com.facebook.ads.NativeAd.downloadAndDisplayImage(new com.facebook.ads.NativeAd.Image(adInfo.getIconUrl(),300,300), iv_ad_icon);
        // The icon is requested at a fixed 300 by 300, while the cover image uses the width and
        // height the ad reports.
        com.facebook.ads.NativeAd.downloadAndDisplayImage(new com.facebook.ads.NativeAd.Image(adInfo.getImg().getUrl(),adInfo.getImg().getWidth(),adInfo.getImg().getHeight()), iv_covl);

        //A list of clickable views needs to be added such as below;
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(iv_ad_icon);
        clickableViews.add(iv_covl);
        clickableViews.add(tv_ad_name);
        clickableViews.add(tv_ad_desc);
        clickableViews.add(btn_ad_aciton);

        // The SDK's NativeAdView wraps the template and receives the clickable views as
        // call-to-action views.
        NativeAdView nativeAdView = nativeAd.getNativeAdView(getContext());
        nativeAdView.addAdView(adView);
        nativeAdView.setCallToActionViews(clickableViews);


        // The ad is nested twice: the template sits inside NativeAdView, NativeAdView sits inside
        // the container from native_ad_container, and only the container goes into the list.
        RelativeLayout adContainer= (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.native_ad_container,null);
        // Makes the template full width and content height by editing its existing layout params.
        adView.getLayoutParams().width=RelativeLayout.LayoutParams.MATCH_PARENT;
        adView.getLayoutParams().height=RelativeLayout.LayoutParams.WRAP_CONTENT;

        RelativeLayout.LayoutParams  bigParams= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bigParams.addRule(RelativeLayout.END_OF);
        adContainer.addView(nativeAdView,bigParams);

        // Appends the container as a View item, which getItemViewType maps to type 1.
        adapter.addAdView(adContainer);

    }





    /**
     * Argument key for the optimized app count.
     */
    private final static String key_count = "count_key";

    /**
     * Each item is either the header placeholder, any non-View object, or an ad container View.
     * The item's class alone picks the view type.
     */
    public class AdResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> items = new ArrayList<>();

        public void addHeader() {
            // Inserted at index 0 even if ads were added already, which keeps the header first.
            items.add(0, new Object());
            notifyItemInserted(0);
        }

        public void addAdView(View adView) {
            items.add(adView);
            // Rebinds the whole list instead of animating a single insertion.
            notifyDataSetChanged();
        }


        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            // Any View item is an ad (type 1). Everything else, that is the header placeholder, is
            // type 3.
            if (item instanceof View) return 1;

            return 3;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    // Type 1 holders start as empty layout_ad_view containers, and the ad is
                    // attached at bind time.
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ad_view, parent, false);
                    return new RecyclerView.ViewHolder(v) {
                    };
                case 3:
                    final View header = LayoutInflater.from(OptimizeResultFragment.this.getContext()).inflate(R.layout.optimize_header, parent, false);
                    TextView tv = header.findViewById(R.id.tv_save_hours);
                    // Reads the count passed to newInstance when the header is created, not when
                    // it is bound.
                    int save = OptimizeResultFragment.this.getArguments().getInt(key_count);
                    // Each app counts as 0.5: save 6 formats "3.0" into save_times_str and save 1
                    // gives "0.5". A value of -1 shows the literal Optimal.
                    tv.setText(save==-1?"Optimal":String.format(OptimizeResultFragment.this.getString(R.string.save_times_str), String.valueOf(save*0.5f)));
                    return new RecyclerView.ViewHolder(header) {

                    };
                default:
                    View itemView = LayoutInflater.from(OptimizeResultFragment.this.getContext()).inflate(R.layout.optimize_result_item_ad, parent, false);
                    return new RecyclerView.ViewHolder(itemView) {
                    };
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 1:
                    View v = (View) items.get(position);
                    // A reused holder may still hold another ad, so it is emptied first.
                    ((LinearLayout) holder.itemView).removeAllViews();
                    // A view can have only one parent, so the ad is taken out of the holder it was
                    // last bound into before being added here. That earlier parent, if any, must
                    // be a LinearLayout.
                    LinearLayout parent = (LinearLayout) v.getParent();
                    if (parent != null) parent.removeAllViews();
                    ((LinearLayout) holder.itemView).addView(v);
                    break;
            }
        }


        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running view animation when the row leaves the window.
            holder.itemView.clearAnimation();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
