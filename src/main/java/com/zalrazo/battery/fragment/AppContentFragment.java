/*
 * Lists recommended apps under a header that fades as the list scrolls. onCreateView wires the
 * views, a TopMarginDecoration that pads the first row, and a scroll listener that keeps a running
 * vertical offset in scrollOffsets and passes it to ToolbarFader. Results from
 * RecommendAppPresenter fill the shared items list, with one placeholder Object added when there
 * are fewer than five. RecommendAppAdapter picks a layout for each entry from its type. Rows whose
 * action opens a browser get a button handler that tracks the click, opens the URL and reports an
 * event, and the gift button opens PockActivity.
 */
package com.zalrazo.battery.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrazo.battery.PockActivity;
import com.zalrazo.battery.model.RecommendApp;
import com.zalrazo.battery.presenter.RecommendAppPresenter;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.battery.util.ToolbarFader;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppContentFragment extends Fragment {
    private static final String TAG = "AppContentFragment";
    private ProgressBar progressBar;
    private RecyclerView.Adapter adapter;
    /**
     * Holds RecommendApp entries plus at most one plain Object placeholder at the end. The adapter
     * treats anything that is not a RecommendApp as the placeholder.
     */
    private List<Object> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private RelativeLayout headerContainer;
    /**
     * Keyed by the RecyclerView itself. The value is the sum of every dy reported since
     * onCreateView seeded it.
     */
    private HashMap<Object, Integer> scrollOffsets = new HashMap<>();
    private View statusBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getContext()).trackScreen(R.string.app_content_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_fragment, container, false);
        headerContainer = view.findViewById(R.id.header_container);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.pb_progress);
        statusBar = view.findViewById(R.id.status_bar);
        ImageView imageView = view.findViewById(R.id.btn_app_gift);
        imageView.setOnClickListener(v -> startActivity(new Intent(getContext(), PockActivity.class)));
        // From KitKat up, the status bar view gets a height read from an integer resource,
        // converted by DeviceUtils.dpToPx. Below KitKat it keeps the height from its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DeviceUtils.dpToPx(getResources().getInteger(R.integer.code_status_bar_height), getActivity()));
            statusBar.setLayoutParams(params);
        }
        headerContainer.setBackgroundResource(R.drawable.wall_app);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new TopMarginDecoration());
        int scrollY = recyclerView.getScrollY();
        // Seeds the running offset before the listener is added. The listener unboxes this entry,
        // so a missing entry would throw NullPointerException on the first scroll.
        scrollOffsets.put(recyclerView, scrollY);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Accumulates scroll deltas, for example a seed of 0 followed by dy values 30 and
                // then -10 gives offsets 30 and then 20. The new total is stored back after the
                // fade call.
                int scrollY = scrollOffsets.get(recyclerView) + dy;
                // The header, the status bar and the gift button are all handed to the fader,
                // together with the header colour resource and the running offset.
                ToolbarFader.fadeByScroll(getContext(), headerContainer, statusBar,
                        imageView, R.color.colorAppHeader, scrollY);
                scrollOffsets.put(recyclerView, scrollY);
            }
        });

        adapter = new RecommendAppAdapter();
        recyclerView.setAdapter(adapter);
        RecommendAppPresenter presenter = new RecommendAppPresenter(getContext());
        // Errors go to the second handler, which logs the message and removes the spinner (GONE).
        // In that case items and the adapter stay as they were.
        presenter.loadRecommendApps().subscribe((List<RecommendApp> apps) -> {
            // The fragment keeps items when only its view is made again, so a reload starts empty.
            items.clear();
            items.addAll(apps);
            // With fewer than five apps, one placeholder row is appended: three apps give four
            // rows, while five apps give five rows and no placeholder.
            if (items.size() < 5)
                items.add(new Object());
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
        }, (Throwable throwable) -> {
            Log.e("getRecommend", throwable.getMessage() + "");
            progressBar.setVisibility(View.GONE);
        });
        return view;
    }

    /**
     * Static, so it holds no fragment reference. It reads the margin from the parent's context on
     * every call.
     */
    public static class TopMarginDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);
            Context context = parent.getContext();
            // Only position 0 gets the margin. getAdapterPosition() returns NO_POSITION (-1) for a
            // row with no current adapter position, and -1 also passes this check.
            if (childViewHolder.getAdapterPosition() < 1) {
                Resources res = context.getResources();
                final int margin = res.getInteger(R.integer.list_margin_top);
                // The integer resource is converted by DeviceUtils.dpToPx and then rounded to
                // whole pixels.
                outRect.top = Math.round(DeviceUtils.dpToPx(margin, context));
            }
        }

    }

    public class RecommendAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types match getItemViewType: 3 inflates the placeholder layout and 0 inflates
            // the recommendation row.
            switch (viewType) {
                case 3: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.layout_place_holder, parent, false);
                    return new RecyclerView.ViewHolder(view) {
                    };
                }
                default:
                    return null;
                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.recommend_app_item, parent, false);
                    return new RecyclerView.ViewHolder(view) {
                    };
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every RecommendApp maps to type 0. Any other object, which is the placeholder, maps
            // to 3.
            Object o = items.get(position);
            if (o instanceof RecommendApp) {
                if ("app".equals(((RecommendApp) o).getAdType())) {
                    return 0;
                }
                return 0;
            }
            return 3;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows are not bound at all; only type-0 rows get their data set.
            if (getItemViewType(position) == 0) {
                ImageView img = holder.itemView.findViewById(R.id.app_icon);
                TextView title = holder.itemView.findViewById(R.id.tv_app_name);
                TextView summery = holder.itemView.findViewById(R.id.tv_app_summery);
                Button btn = holder.itemView.findViewById(R.id.btn_install);
                RatingBar star = holder.itemView.findViewById(R.id.star);
                Object o = items.get(position);
                if (o instanceof RecommendApp) {
                    RecommendApp recommendApp = (RecommendApp) o;
                    // ImageLoader fetches the icon from its URL into img.
                    ImageLoader.getInstance().displayImage(recommendApp.getIconUrl(), img);
                    title.setText(recommendApp.getAdName());
                    summery.setText(recommendApp.getShortDesc());
                    star.setRating(recommendApp.getScore());
                    // Only the two browser actions get a click handler here. "install_apk" and any
                    // other action clear the one a reused row may hold.
                    switch (recommendApp.getAction()) {
                        case "open_by_browser":
                        case "open_by_internal_browser":
                            // The lambda captures this row's recommendApp, so each button acts on
                            // its own entry. getContext() and getActivity() are read when the
                            // button is clicked, not when the row is bound.
                            btn.setOnClickListener(view -> {
                                Analytics.getInstance(getContext()).trackEvent(R.string.btnAction, recommendApp.getAdName() + "");
                                DeviceUtils.openLinkInBrowser(
                                        recommendApp.getUrl(), getContext());
                                EventReporter.reportBatteryEvent(getActivity(),
                                        "AD_CLICK", recommendApp.getAdName());
                            });
                            break;
                        case "install_apk":
                        default:
                            btn.setOnClickListener(null);
                    }

                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
