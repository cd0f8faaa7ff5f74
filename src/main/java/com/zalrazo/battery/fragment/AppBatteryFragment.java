/*
 * Shows per-app battery use as a scrolling list. onCreateView builds a RecyclerView with an inner
 * adapter and asks AppBatteryPresenter for entries with a minimum percent of 0. Each list it emits
 * replaces the shared apps list and refreshes the adapter. The adapter binds rows from that same
 * list: it shows each app's share to one decimal, and when a row's ripple completes it opens the
 * system app-details screen for that package. Each resume reports the screen to Analytics.
 */
package com.zalrazo.battery.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrazo.battery.model.AppBatteryInfo;
import com.zalrazo.battery.presenter.AppBatteryPresenter;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.List;

public class AppBatteryFragment extends Fragment  {
    private AppBatteryAdapter appAdapter;
    /**
     * Shared by two parts of the file: the subscription in onCreateView replaces its contents, and
     * the adapter reads it for both the item count and binding. The adapter keeps no list of its
     * own.
     */
    private List<AppBatteryInfo> apps = new ArrayList<>();

    public static AppBatteryFragment newInstance() {
        AppBatteryFragment f = new AppBatteryFragment();
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getContext()).trackScreen(R.string.app_battery_info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent passed, the root's layout params from the XML are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.app_battery_layout, null);
        ProgressBar pb_get_list = view.findViewById(R.id.pb_get_list);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        appAdapter = new AppBatteryAdapter();
        recyclerView.setAdapter(appAdapter);
        AppBatteryPresenter presenter = new AppBatteryPresenter(getContext());
        presenter.setMinPercent(0);
        // Only a success handler is given, so the progress bar is hidden only once a list arrives.
        // Each emission clears apps first, so a second emission replaces the rows rather than
        // appending to them.
        presenter.loadAppBatteryInfo().subscribe(list ->{
            pb_get_list.setVisibility(View.INVISIBLE);
            apps.clear();
            apps.addAll(list);
            appAdapter.notifyDataSetChanged();
            appAdapter.notifyItemRangeChanged(0, apps.size());
        });
        return view;
    }

    public class AppBatteryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        /**
         * Builds a package: URI for the app-details settings screen and starts it with
         * FLAG_ACTIVITY_NEW_TASK. It launches through the enclosing fragment, so the fragment must
         * still be attached when the ripple finishes.
         */
        private void openAppSettings(String packageName) {
            Uri packageUri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppBatteryFragment.this.startActivity(intent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView tvAppName = holder.itemView.findViewById(R.id.tv_app_name);
            ImageView imageView = holder.itemView.findViewById(R.id.iv_app_icon);
            TextView tvPercent = holder.itemView.findViewById(R.id.tv_battery_percent);
            TextView tvSummary = holder.itemView.findViewById(R.id.tv_app_summery);
            ProgressBar percentBar = holder.itemView.findViewById(R.id.pb_battery_percent);
            AppBatteryInfo item = apps.get(position);
            RippleView rippleView = (RippleView) holder.itemView;
            // The listener captures this position's item. A reused holder gets a new listener on
            // every bind, so a tap never opens a previously bound app.
            rippleView.setOnRippleCompleteListener(v -> openAppSettings(item.pakName));

            double percent = item.getPercentOfTotal();
            // Formats to one decimal followed by a literal percent sign, for example 12.34 becomes
            // "12.3%". The same string also fills the summary text.
            String result = String.format("%1$.1f%%", percent);
            Drawable appIcon = DeviceUtils.getAppIconOrDefault(AppBatteryFragment.this.getActivity(), item.pakName);

            imageView.setImageDrawable(appIcon);
            if (item != null) {
                tvAppName.setText(item.getName());
                tvPercent.setText(result);
                tvSummary.setText(AppBatteryFragment.this.getString(R.string.consume_str, result));
                // The bar takes an int, so the cast drops the fraction: 12.3 gives a progress of
                // 12.
                percentBar.setProgress((int) percent);
                // Any value below 0.05 would format as "0.0%". Such rows show "< 1.0%" instead and
                // get a bar of 1 rather than 0.
                if (percent < 0.05) {
                    tvPercent.setText("< 1.0%");
                    percentBar.setProgress(1);
                }
            }
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

    }
}
