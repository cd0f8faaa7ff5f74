/*
 * Manages a safe list of apps stored through WhiteListDao, in one of two modes chosen by the int
 * "flag" argument. In mode 1 it lists the stored entries with a delete button on each row, and the
 * action button calls the host's onAddClick. In mode 2 it lists installed non-system apps that are
 * not yet stored, each with a checkbox. Ticked items gather in selectedItems, and the button then
 * inserts them on AppExecutor and calls the host's onSubmit. Both onResume and the checkbox
 * callback rewrite the button's text and click handler, so whichever ran last decides what a click
 * does.
 */
package com.zalrazo.battery.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrazo.battery.db.WhiteListDao;
import com.zalrazo.battery.model.WhiteListModel;
import com.zalrazo.battery.util.AppExecutor;
import com.zalrazo.battery.util.DeviceUtils;
import com.welsalor.battery.R;

import java.util.ArrayList;
import java.util.List;

public class WhiteListFragment extends Fragment {
    private WhiteListAdapter adapter;
    private List<WhiteListModel> candidates = new ArrayList<>();
    private RecyclerView recyclerView;
    private WhiteListDao whiteListDao;
    private Context context;
    private OnWhiteListActionListener listener;
    private Button actionButton;
    /**
     * The fragment's own record of ticked models, kept in step by the adapter's checkbox callback.
     * The adapter keeps a separate checkedItems list for restoring ticks when rows are reused.
     */
    private List<WhiteListModel> selectedItems = new ArrayList<>();
    private TextView descText;

    /**
     * The value under "flag" selects mode 1 or 2. It is read in onResume, onCreateView and
     * onViewCreated, so the fragment must be given arguments or those calls fail on a null Bundle.
     */
    public static Fragment newInstance(int arg){
         Fragment fragment = new WhiteListFragment();
         Bundle bundle = new Bundle();
         bundle.putInt("flag", arg);
         fragment.setArguments(bundle);
         return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here. The DAO, the layout manager and the adapter all use this context.
        context = getContext();
        whiteListDao = new WhiteListDao(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every onResume() call, so in mode 1 the button is rewired and the safe list is read
        // again from whiteListDao each time.
        if(getArguments().getInt("flag") == 1) {
            actionButton.setText("add");
            actionButton.setOnClickListener(v -> listener.onAddClick());
            descText.setText(getResources().getString(R.string.tv_desc_content));
            // Each resume subscribes again, so the stored list is reloaded every time. This
            // subscription has no error handler.
            whiteListDao.getAll().subscribe(whiteListModels -> {
                adapter.setItems(whiteListModels);
            });
        }else if(selectedItems.size() == 0){
            actionButton.setText("Confirm");
            // Outside mode 1 this handler only warns. Once a box is ticked, the checkbox callback
            // swaps in the submit handler, which a resume with ticked boxes leaves in place.
            actionButton.setOnClickListener(v -> {
                if(selectedItems.size() ==  0){
                    Toast.makeText(getContext(), "Select apps to add to the Safe List", Toast.LENGTH_SHORT).show();
                }
            });
            descText.setText(getResources().getString(R.string.tv_desc_content_boost));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Whatever getActivity() returns must implement OnWhiteListActionListener, or this cast throws
        // ClassCastException.
        listener = (OnWhiteListActionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.white_list_layout, container, false);
        descText = view.findViewById(R.id.tv_desc);
        recyclerView = view.findViewById(R.id.white_list_recycler);
        actionButton = view.findViewById(R.id.btn_white_list_add);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // The adapter gets the same flag as its mode, so its rows show the delete button for 1 and
        // the checkbox for 2.
        adapter = new WhiteListAdapter(context, getArguments().getInt("flag"));
        adapter.setListener(new WhiteListAdapter.OnItemActionListener() {
            @Override
            public void onCheckedChanged(boolean isChecked, WhiteListModel item) {
                if(isChecked){
                    selectedItems.add(item);
                }else{
                    // remove uses equals, so it drops the first model in selectedItems that equals
                    // this one.
                    selectedItems.remove(item);
                }

                if(selectedItems.size() !=  0){
                    // The label shows the count, for example three ticked items give "summit(3)".
                    actionButton.setText("summit("+ selectedItems.size() +")");
                    actionButton.setOnClickListener(v -> {
                        // 加入到白名单
                        AppExecutor.getInstance().execute(() -> {
                            // The insert runs on a worker thread with a new DAO. onSubmit is
                            // called right away, without waiting for the insert to finish.
                            new WhiteListDao(context).insertAll(selectedItems);
                        });
                        listener.onSubmit();
                    });
                }else{
                    actionButton.setText("add");
                    // With every box unticked the button only warns again.
                    actionButton.setOnClickListener(v -> Toast.makeText(getContext(),
                            "Select apps to add to the Safe List", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onDelete(WhiteListModel item) {
                // Removes the entry from storage first, then removes its row from the adapter.
                whiteListDao.delete(item);
                adapter.removeItem(item);
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Mode 1 loads the stored list for display. Mode 2 also reads it, but only to exclude
        // those apps from the installed ones. Any other flag loads nothing.
        switch (getArguments().getInt("flag")){
            case 1: // 加载白名单
                whiteListDao.getAll().subscribe(whiteListModels ->{
                    adapter.setItems(whiteListModels);
                });
                break;
            case 2: // 加载非系统软件信息
                loadWhiteList(inWhiteListApps -> {
                    List<WhiteListModel> models = new ArrayList<>();
                    PackageManager pm = context.getPackageManager();
                    // Keeps installed apps that are not system apps, are not one fixed package,
                    // and whose process name is not matched in the stored list. Each remaining app
                    // becomes a model holding its package name and label.
                    com.annimon.stream.Stream.of(pm.getInstalledApplications
                            (PackageManager.GET_META_DATA))
                            .filter(applicationInfo -> {
                                return !DeviceUtils.isSystemApp(applicationInfo) &&
                                        !applicationInfo.packageName.equals("com.kingouser.com") &&
                                        !DeviceUtils.isInWhiteList(applicationInfo.processName, inWhiteListApps);
                            })
                            .forEach(ai -> {
                                WhiteListModel model = new WhiteListModel();
                                model.app_pkg_name = ai.packageName;
                                model.app_name = ai.loadLabel(pm).toString();
                                models.add(model);
                            });
                    // Runs inside the DAO callback, so the rows are filled only after the stored
                    // list has arrived.
                    adapter.setItems(models);

                });
                break;
        }
        // Runs right after subscribing, and possibly before the callbacks deliver. setItems
        // notifies the adapter again on its own.
        adapter.notifyDataSetChanged();
    }

    private void loadWhiteList(io.reactivex.functions.Consumer<List<WhiteListModel>> success){
        // Errors are swallowed. When the read fails the success callback never runs, and mode 2
        // shows no apps.
        whiteListDao.getAll().subscribe(success, e ->{
        });
    }

    public interface OnWhiteListActionListener{
        void onAddClick();
        void onSubmit();
    }

    // 白名单adapter
    public static class WhiteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The rows on display. setItems replaces the whole list.
         */
        private List<WhiteListModel> items = new ArrayList<>();
        /**
         * Ticked models, used to restore each checkbox when a holder is reused. setItems does not
         * clear it.
         */
        private List<WhiteListModel> checkedItems = new ArrayList<>();
        private Context context;
        private int mode ;
        private OnItemActionListener listener;

        public WhiteListAdapter(Context context, int mode){
            this.context = context;
            this.mode = mode;
        }

        public void setItems(List<WhiteListModel> models){
            items.clear();
            items.addAll(models);
            notifyDataSetChanged();
        }

        public void removeItem(WhiteListModel model){
            // The model must be in items: indexOf uses equals and returns -1 when nothing matches,
            // and remove(-1) then throws.
            int index = items.indexOf(model);
            items.remove(index);
            notifyItemRemoved(index);
        }

        public void setListener(OnItemActionListener listener){
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the context stored in the adapter, not with the parent's context.
            View view = LayoutInflater.from(context).inflate(R.layout.white_list_item_layout, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppCompatCheckBox checkBox = holder.itemView.findViewById(R.id.ck_safe_list_box);
            ImageButton deleteButton = holder.itemView.findViewById(R.id.btn_delete);
            ImageView appIcon = holder.itemView.findViewById(R.id.app_icon);
            TextView appName = holder.itemView.findViewById(R.id.tv_app_name);
            TextView packageNameText = holder.itemView.findViewById(R.id.tv_partition);
            WhiteListModel item = items.get(position);

            // Mode 1 shows the delete button and mode 2 shows the checkbox. Each is only ever set
            // to VISIBLE here, so the other control keeps whatever visibility the layout gives it.
            switch (mode){
                case 1: // 白名单
                    deleteButton.setVisibility(View.VISIBLE);
                    // listener must be set before a delete click. onCreateView calls setListener
                    // before it attaches the adapter.
                    deleteButton.setOnClickListener(v -> listener.onDelete(item));
                    break;
                case 2: // 修改
                    checkBox.setVisibility(View.VISIBLE);
                    holder.itemView.setOnClickListener(v-> checkBox.setChecked(!checkBox.isChecked()));
                    // Holders are reused, so the tick is bound from this item, with the previous
                    // item's listener taken off first.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(checkedItems.contains(item));
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // checkedItems is updated before the fragment is told, so a rebind during
                        // the callback already sees the new state.
                        if(isChecked) checkedItems.add(item); else checkedItems.remove(item);
                        if(listener != null) listener.onCheckedChanged(isChecked, item);
                    });
                    break;
            }
            // The icon, name and package name are bound in every mode, after the mode-specific
            // controls.
            appIcon.setImageDrawable(DeviceUtils.getAppIcon(context, item.app_pkg_name));
            appName.setText(item.app_name);
            packageNameText.setText(item.app_pkg_name);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public interface OnItemActionListener{
            void onDelete(WhiteListModel item);
            void onCheckedChanged(boolean isChecked, WhiteListModel item);
        }

    }

}
