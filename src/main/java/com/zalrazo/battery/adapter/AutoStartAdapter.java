/*
 * ListView adapter that flattens a list of categories into one run of header and app rows. A flat
 * position is mapped by walking the categories and subtracting each category's item count. The
 * first position of each category is a disabled header of type 0, and the others are app rows of
 * type 1. Toggling a row's switch either asks the callback for permission or, with root, sets the
 * app's auto-start flag and queues it on a shared worker. initUpdateThread has to run before any
 * switch is toggled, since the listener uses the worker directly.
 */
package com.zalrazo.battery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrazo.battery.model.AutoStartAppInfo;
import com.zalrazo.battery.model.ItemCategory;
import com.zalrazo.battery.util.AppExecutor;
import com.zalrazo.battery.util.AutoStartManager;
import com.zalrazo.battery.util.AutoStartWorker;
import com.zalrazo.battery.util.RootShell;
import com.zalrazo.battery.view.MySliderButton;
import com.welsalor.battery.R;

import java.util.LinkedList;
import java.util.List;

public class AutoStartAdapter extends BaseAdapter {

    private final static String TAG = "AutoStartAdapter";
    private List<ItemCategory> categories = new LinkedList<>();
    private PermissionCallback permissionCallback;
    private LayoutInflater inflater;
    /**
     * Static, so one worker is shared by every adapter instance. initUpdateThread creates it only
     * while it is still null.
     */
    private static AutoStartWorker updateThread;
    /**
     * Set after the first root check succeeds, so later toggles skip RootShell.isRooted.
     */
    private boolean pendingUpdate = false;
    /**
     * Set while the change listener is running. A change reported during that time returns at
     * once.
     */
    private boolean busy;

    public AutoStartAdapter(Context context, PermissionCallback callback) {
        permissionCallback = callback;
        inflater = LayoutInflater.from(context);
    }

    public void setCategories(List<ItemCategory> categories) {
        // Categories are accepted only once. While the adapter's list is non-empty, later calls
        // return early, and the given elements are copied into the adapter's own list.
        if (!this.categories.isEmpty()) {
            return;
        }
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void initUpdateThread(AutoStartManager autoStartManager) {
        if (updateThread == null) {
            updateThread = new AutoStartWorker(autoStartManager);
        }
    }

    @Override
    public int getCount() {
        // The total row count is the sum of the category item counts; for example, counts 3 and 4
        // give 7 rows.
        int count = 0;
        if (categories != null)
            for (ItemCategory cg : categories) {
                count += cg.getItemCount();
            }
        return count;
    }

    @Override
    public Object getItem(int i) {

        if (categories == null || i < 0 || i > getCount()) {
            return null;
        }
        // bottom is the flat index where the current category begins. For counts 3 and 4 and i =
        // 5, the first category fails because 5 - 0 < 3 is false, bottom becomes 3, and the second
        // category returns its item 2.
        int bottom = 0; // bottom line
        Object item = null;
        for (ItemCategory cg : categories) {
            int count = cg.getItemCount();
            if (i - bottom < count) {
                return cg.getItem(i - bottom);
            }
            bottom += count;
        }

        return item;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows, type 0, report as disabled so the list doesn't treat them as clickable.
        return getItemViewType(position) != 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        if (categories == null || i < 0 || i > getCount()) {
            return 1;
        }
        int bottom = 0; // bottom line
        // A position is a header exactly when it equals a category's start index. With counts 3
        // and 4, that means positions 0 and 3.
        for (ItemCategory cg : categories) {
            int count = cg.getItemCount();
            if (i - bottom == 0) {
                return 0;
            }
            bottom += count;
        }

        return 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    private static class ViewHolder {
        TextView appSize;
        TextView name;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final int type = getItemViewType(position);
        ViewHolder holder;
        switch (type) {
            case 0: {
                // Header views are reused when convertView is given. App rows below inflate a
                // fresh view on every call.
                if (itemView == null) {
                    itemView = inflater.inflate(R.layout.listview_item_header, null);
                }
                ItemCategory category = (ItemCategory) getItem(position);
                ((TextView) itemView.findViewById(R.id.header)).setText(category.getCategoryName());
                break;
            }
            case 1: {
                itemView = inflater.inflate(R.layout.item, null);
                holder = new ViewHolder();
                holder.icon = itemView.findViewById(R.id.iv_icon);
                holder.name = itemView.findViewById(R.id.tv_name);
                holder.appSize = itemView.findViewById(R.id.tv_app_size);
                itemView.setTag(holder);

                AutoStartAppInfo info = (AutoStartAppInfo) getItem(position);

                MySliderButton button = itemView.findViewById(R.id.switch1);
                holder.name.setText("" + info.getAppName());
                holder.icon.setImageDrawable(info.getIcon());
                holder.appSize.setText(info.getPackageName());
                button.setChecked(info.isAutoStart());
                button.setOnChangedListener((view, checked) -> {
                    if (busy) return;
                    busy = true;

                    // With root, the switch state is applied on a background executor. The info's
                    // auto-start flag follows the switch, and the info is queued to the worker.
                    // Without root, only the permission callback is invoked and nothing is queued.
                    if (pendingUpdate || RootShell.isRooted()) {
                        busy = false;
                        pendingUpdate = true;
                        AppExecutor.getInstance().execute(() -> {
                            if (!button.getChecked()) {
                                info.setAutoStart(false);
                                updateThread.toggleQueued(info);
                                // The worker is started only when it isn't already alive, so
                                // repeated toggles while it runs just add to its queue.
                                if (!updateThread.isAlive()) {
                                    updateThread.start();
                                }
                            } else {
                                info.setAutoStart(true);
                                updateThread.toggleQueued(info);
                                if (!updateThread.isAlive()) {
                                    updateThread.start();
                                }
                            }
                        });

                    } else {
                        permissionCallback.requestPermission();
                        busy = false;

                    }
                });

                break;
            }
        }


        return itemView;
    }

    public interface PermissionCallback {
        void requestPermission();
    }

}
