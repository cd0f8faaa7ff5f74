/*
 * Shows apps split into two categories that come from an AutoStartManager map keyed "OPEN" and
 * "CLOSE". onCreate reads two string arguments and creates the manager. onCreateView builds an
 * AutoStartAdapter around that manager, then calls groupAutoStartApps on AppExecutor and turns the
 * two lists into up to two ItemCategory groups. Results are posted through handler, which hides
 * the spinner and then either shows the empty text or passes the groups to the adapter.
 */
package com.zalrazo.battery.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrazo.battery.adapter.AutoStartAdapter;
import com.zalrazo.battery.model.AutoStartAppInfo;
import com.zalrazo.battery.model.ItemCategory;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.AppExecutor;
import com.zalrazo.battery.util.AutoStartManager;
import com.welsalor.battery.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AutoStartFragment  extends Fragment {
    /**
     * Written on the executor thread in onCreateView. Holds the map returned by
     * groupAutoStartApps, read by the keys "OPEN" and "CLOSE".
     */
    Map<String, List<AutoStartAppInfo>> categories;
    private String firstArg;
    private String secondArg;
    private AutoStartManager autoStartManager = null;
    private AutoStartAdapter adapter;
    private TextView emptyView;
    /**
     * Bound to the looper of the thread that constructs the fragment. The view updates posted from
     * the worker run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Stores both values under the keys param1 and param2, which onCreate reads back into firstArg
     * and secondArg.
     */
    public static AutoStartFragment newInstance(String param1, String param2) {
        AutoStartFragment fragment = new AutoStartFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getContext()).trackScreen(R.string.auto_start_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoStartManager = new AutoStartManager(getContext());
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_autostart, container, false);
        ListView mListView = view.findViewById(R.id.lv_auto_start);
        ProgressBar pb = view.findViewById(R.id.loading_pb);
        emptyView = view.findViewById(R.id.tv_no_app_need_manager);
        adapter = new AutoStartAdapter(getContext(), new AutoStartAdapter.PermissionCallback() {
            @Override
            public void requestPermission() {
                if (!"GooglePlay".equals("GooglePlay")) {
                    WarningDialogFragment dialogFragment = new WarningDialogFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(dialogFragment, "warning");
                    fragmentTransaction.commit();
                }
            }
        });
        // The adapter gets the manager through initUpdateThread before it is attached to the list
        // view.
        adapter.initUpdateThread(autoStartManager);
        mListView.setAdapter(adapter);

        // Grouping runs on AppExecutor. Every view change is posted through handler instead of
        // being made on this thread. Names come through the view's context, which stays set
        // after the fragment is detached.
        AppExecutor.getInstance().execute(()->{
            List<ItemCategory> groups = new LinkedList<>();
            categories = autoStartManager.groupAutoStartApps();
            // The empty text is shown only when neither key has a list.
            if (categories.get("OPEN") == null && categories.get("CLOSE") == null) {

                handler.post(() ->{
                    pb.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                });
            } else {
                ItemCategory categoryOpen = new ItemCategory();
                categoryOpen.setCategoryName(view.getContext().getString(R.string.category_auto_start));
                categoryOpen.setListData(categories.get("OPEN"));
                ItemCategory categoryClose = new ItemCategory();
                categoryClose.setCategoryName(view.getContext().getString(R.string.category_disable_auto_start));
                categoryClose.setListData(categories.get("CLOSE"));
                if (groups.size() != 0) {
                    groups.clear();
                }
                // A category joins groups only if its list is non-empty, so groups holds zero, one
                // or two categories, with the first category before the second. If both lists
                // exist but are empty, the adapter receives an empty list and the empty text stays
                // hidden.
                if (categoryOpen.getListData().size() != 0) {
                    groups.add(categoryOpen);
                }
                if (categoryClose.getListData().size() != 0) {
                    groups.add(categoryClose);
                }
                // groups is complete before this post and the worker does not touch it afterwards,
                // so the handler's thread reads a finished list.
                handler.post(()->{
                    pb.setVisibility(View.INVISIBLE);
                    adapter.setCategories(groups);
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the empty text on the view being torn down. The next onCreateView looks up a new
        // emptyView.
        emptyView.setVisibility(View.GONE);
    }

}
