/*
 * Runs the optimize animation. It loads per-app battery info, drops packages that DeviceUtils
 * filters out, shows the rest in a five-column icon grid and spins the CircleView once per app.
 * The apps list works as a shared queue: the adapter draws it, and each rotation step stops the
 * package at its head and then removes that head. count is fixed when loading finishes and goes to
 * the host's OptimizeCallback when the rotation ends; it is 0 right away if filtering leaves
 * nothing.
 */
package com.zalrazo.battery.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.AppExecutor;
import com.zalrazo.battery.util.EventReporter;
import com.zalrazo.battery.model.AppBatteryInfo;
import com.zalrazo.battery.presenter.AppBatteryPresenter;
import com.zalrazo.battery.view.CircleView;
import com.welsalor.battery.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OptimizeFragment extends Fragment {

    private RecyclerView recyclerView;
    private AppIconAdapter adapter;
    private CircleView circleView;
    private List<AppBatteryInfo> apps = new ArrayList<>();
    private ImageView centerIcon;
    /**
     * Host activity, cast in onAttach. It is used both for the empty-result case and after the
     * last rotation step.
     */
    private OptimizeCallback callback;
    /**
     * Number of apps queued when loading finished. It is not lowered as apps are removed, so the
     * callback reports the starting total, for example 7, even though apps is empty by then.
     */
    private int count;

    /**
     * Static, so every instance of this fragment shares it. It only delays the start of the
     * rotation.
     */
    private static Handler handler=new Handler();


    public interface OptimizeCallback {
        void onOptimizeFinished(int count);
    }


    public static OptimizeFragment newInstance() {
        OptimizeFragment fragment = new OptimizeFragment();
        return fragment;
    }

    public OptimizeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportBatteryEvent(getActivity(), "OptimizeFragment", "show");

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The object from getActivity() must implement OptimizeCallback. Otherwise attaching fails with
            // this clearer ClassCastException.
            callback = (OptimizeCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("must impl the OptimizeCallback Interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.optimize_layout, container, false);
        recyclerView = v.findViewById(R.id.app_icon_list);
        circleView = v.findViewById(R.id.circle_view);
        centerIcon = v.findViewById(R.id.center_icon);

        adapter = new AppIconAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Records the current time as the last optimize time each time the view is created, before
        // any app has been stopped.
        DeviceUtils.saveLong(key_last_optimize_time, System.currentTimeMillis(), getContext());
        circleView.setOnRotateEndListener(new CircleView.OnRotateEndListener() {
            @Override
            public void onItemStart(int pos) {
                // The center icon shows whichever app is at the head of the queue, which is the
                // app onItemEnd stops next.
                centerIcon.setImageDrawable(DeviceUtils.getAppIconOrDefault(getActivity(), apps.get(0).pakName));
                // getIconAt indexes icon views in the order their holders were created, which the
                // adapter tracks apart from apps.
                ImageView imageView = adapter.getIconAt(pos);
                startIconAnimation(imageView);
            }

            @Override
            public void onItemEnd(int stage) {
                // Guards the head access below when the queue is already empty.
                if (apps.size() == 0) return;
                // The package name is read before the removal below, so the background task stops
                // this app and not the next one.
                String pkg = apps.get(0).pakName;
                ActivityManager activityManger = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                // The stop runs on the shared executor, and the list removal below does not wait
                // for it.
                AppExecutor.getInstance().execute(()->{

                    // First asks the system to kill the package's background processes, then also
                    // tries the force stop below.
                    activityManger.killBackgroundProcesses(pkg);
                    // forceStopPackage is a hidden API, so it is reached through reflection
                    try {
                        Method method = activityManger.getClass().getDeclaredMethod("forceStopPackage", String.class);
                        method.setAccessible(true);
                        method.invoke(activityManger, pkg);
                    } catch (NoSuchMethodException e) {
                        // Reflection failures are only printed, and the package then stays as
                        // killBackgroundProcesses left it.
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                });

                // Removing the head and notifying position 0 keeps apps and the adapter in step,
                // so the next step again works on index 0.
                apps.remove(0);
                adapter.notifyItemRemoved(0);
            }

            @Override
            public void onRotateEnd() {
                callback.onOptimizeFinished(count);
            }
        });

        AppBatteryPresenter presenter = new AppBatteryPresenter(getContext());
        presenter.setMinPercent(0);
        // The filtered list is collected once, and apps is filled only in the non-empty branch.
        presenter.loadAppBatteryInfo().subscribe(aps->{
            List<AppBatteryInfo> final_apps= com.annimon.stream.Stream.of(aps)
                    .filter(appBatteryInfo -> !DeviceUtils.isAppFiltered(getContext(), appBatteryInfo.pakName))
                    .collect(com.annimon.stream.Collectors.toList())
            ;

            // An empty result skips the rotation entirely and reports 0 optimized apps.
            if (final_apps==null||final_apps.size()==0){
                callback.onOptimizeFinished(0);
            }else{
                centerIcon.setImageDrawable(DeviceUtils.getAppIconOrDefault(getActivity(), final_apps.get(0).pakName));
                apps.addAll(final_apps);
                adapter.notifyDataSetChanged();
                count=final_apps.size();
                // startRotate receives the queue length, for example 4 for four apps. It is posted
                // 500 ms after the grid was told about the new data.
                handler.postDelayed(()->circleView.startRotate(count),500);
            }

        });

        return v;
    }

    /**
     * Plays the scale animation on one icon. From Honeycomb on it uses a property animator from
     * res/animator; before that it uses a view animation from res/anim.
     */
    private void startIconAnimation(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Animator anim = AnimatorInflater.loadAnimator(getContext(), R.animator.app_icon_scale);
            anim.setTarget(v);
            anim.start();
        } else
            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.app_icon_scale));

    }

    /**
     * Preference key for the timestamp saved in onCreateView.
     */
    private final static String key_last_optimize_time = "last_optimize_time_key";

    /**
     * Grid adapter over the fragment's apps list. It also keeps every icon view it inflates, so
     * the rotation callbacks can animate them.
     */
    public class AppIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ImageView> icons = new ArrayList<>();


        public ImageView getIconAt(int index) {
            return icons.get(index);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(OptimizeFragment.this.getContext()).inflate(R.layout.app_icon_layout, parent, false);
            // Each newly inflated holder view is appended, so icons grows with the number of
            // holders created, not with the number of apps.
            icons.add((ImageView) v);
            return new RecyclerView.ViewHolder(v) {
            };
        }

        /**
         * Binds the icon of the app at this position in apps.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageDrawable(DeviceUtils.getAppIconOrDefault(OptimizeFragment.this.getActivity(), apps.get(position).pakName));

        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }


}
