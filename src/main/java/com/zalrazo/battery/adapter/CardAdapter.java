/*
 * Feeds a RecyclerView from one mixed list, choosing each row's layout from the item's runtime
 * type and position. getItemViewType maps every position to one of five integer types.
 * onCreateViewHolder inflates the matching layout and wires ripple taps on header, title and cell
 * rows to the registered CardClickListener with a header or cell tag. onBindViewHolder then fills
 * the row from the item at that position. Ad rows keep a ready-made View in the list itself, which
 * insertView places and binding moves into the row's container. The list passed to the constructor
 * is kept by reference, so the caller and the adapter share it.
 */
package com.zalrazo.battery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aiming.mdt.sdk.ad.nativead.NativeAd;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.model.AppBatteryInfo;
import com.zalrazo.battery.model.BatteryInfo;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tags set on bound rows and passed to the click listener: rows of type 0 get headerTag, and
     * types 1 and 2 get cellTag.
     */
    public static String headerTag = "header";
    public static String cellTag = "cell";
    public NativeAd nativeAd;
    private CardClickListener listener = null;
    /**
     * Read by position; the type checks handle BatteryInfo, AppBatteryInfo and View entries, and
     * treat anything else as a title or placeholder.
     */
    List<Object> items = null;
    private Context context = null;

    public CardAdapter(List<Object> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Does nothing when the list is empty or the view is null; otherwise index must lie within 0
     * to size or List.add throws. The full refresh afterwards rebinds every row, so items shifted
     * by the insert are redrawn at their new positions.
     */
    public void insertView(int index, View adView) {
        if (items.isEmpty()) {
            return;
        }
        if (adView == null) {
            return;
        }
        items.add(index, adView);
        notifyItemInserted(1);
        notifyDataSetChanged(); //全部重新加载刷新
    }

    //每行布局的类型
    @Override
    public int getItemViewType(int position) {
        // Checks run in this order, so a View is always an ad row (4), then position 0 or a
        // BatteryInfo is the header (0), and any other last item is a placeholder (3). Example
        // with [BatteryInfo, title, app, app, app, spacer]: the types are 0, 1, 2, 2, 2, 3.
        Object item = items.get(position);
        if (item instanceof View) {
            return 4; //广告布局
        } else if (item instanceof BatteryInfo || position == 0) {
            return 0; //头布局
        } else if (item instanceof AppBatteryInfo) {
            // 如果是最后一项
            if (position == items.size() - 1) {
                return 3; //占位布局
            }
            return 2; //普通布局
        } else {
            //如果是最后一项
            if (position == items.size() - 1) {
                return 3; //占位布局
            } else if (position <= 2) {
                return 1; //标题布局
            }
            return 3; //占位布局
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for a type outside 0 to 4, which getItemViewType never produces.
        switch (viewType) {
            case 0: //头布局
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_big, parent, false);
                RippleView headerBoxView = headerView.findViewById(R.id.view_box);
                // The listener field is read when the ripple finishes, not when the holder is
                // made, so setClickListener may be called after rows exist.
                headerBoxView.setOnRippleCompleteListener(view -> {
                    if (listener != null) {
                        listener.onCardClick(headerView, headerTag);
                    }
                });
                // An empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(headerView) {
                };
            case 1: //标题布局
                View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_small_title, parent, false);
                RippleView titleViewBox = titleView.findViewById(R.id.view_box);
                titleViewBox.setOnRippleCompleteListener(view -> {
                    if (listener != null) {
                        listener.onCardClick(titleView, cellTag);
                    }
                });
                return new RecyclerView.ViewHolder(titleView) {
                };
            case 2: //普通布局
                View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_small, parent, false);
                RippleView cellViewBox = cellView.findViewById(R.id.view_box);
                cellViewBox.setOnRippleCompleteListener(view -> {
                    if (listener != null) {
                        listener.onCardClick(cellView, cellTag);
                    }
                });
                return new RecyclerView.ViewHolder(cellView) {
                };
            case 3: //占位布局
                View placeHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_place_holder, parent, false);
                return new RecyclerView.ViewHolder(placeHolderView) {
                };
            case 4: //广告布局
                // The layout's root must be a LinearLayout, since binding casts itemView to one
                // and attaches the ad view there.
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ad_view, parent, false);
                return new RecyclerView.ViewHolder(adView) {
                };
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0: //头布局
                holder.itemView.setTag(headerTag);
                TextView temperatureTv = holder.itemView.findViewById(R.id.tv_temperature_content);
                TextView technologyTv = holder.itemView.findViewById(R.id.tv_technology_content);
                TextView voltageTv = holder.itemView.findViewById(R.id.tv_voltage_content);
                // Header text always comes from the first item, whatever position is being bound,
                // and only when that item is a BatteryInfo.
                if (items != null && items.size() > 0) {
                    Object item = items.get(0);
                    if (item instanceof BatteryInfo) {
                        BatteryInfo info = (BatteryInfo) item;
                        temperatureTv.setText(info.temperature);
                        technologyTv.setText(info.technology);
                        // Divided by 1000 for display, e.g. 4200 becomes "4.2V".
                        voltageTv.setText((info.voltage / 1000f) + "V");
                    }
                }
                break;
            case 1: //标题布局
                holder.itemView.setTag(cellTag);
                break;
            case 2: //普通布局
                Object item = items.get(position);
                if (item instanceof AppBatteryInfo) {
                    View driveView = holder.itemView.findViewById(R.id.list_home_app_drive);
                    // Reset to visible first because holders are reused; only the row at size - 2,
                    // just above the final row, hides it, e.g. index 4 of six items.
                    driveView.setVisibility(View.VISIBLE);
                    if (position == items.size() - 2) {
                        driveView.setVisibility(View.INVISIBLE);
                    }
                    TextView appNameTv = holder.itemView.findViewById(R.id.tv_app_name);
                    ImageView appIcon = holder.itemView.findViewById(R.id.iv_app_icon);
                    TextView appPercent = holder.itemView.findViewById(R.id.tv_app_percent);
                    AppBatteryInfo info = (AppBatteryInfo) item;
                    appNameTv.setText(info.getName());
                    appIcon.setImageDrawable(DeviceUtils.getAppIconOrDefault(context, info.pakName));
                    // One decimal and a literal percent sign, e.g. 12.34 shows as "12.3%".
                    appPercent.setText(String.format("%1$.1f%%", info.getPercentOfTotal()));
                }
                holder.itemView.setTag(cellTag);
                break;
            default:
                break;
        }
        if (type == 4) { //广告布局
            View view = (View) items.get(position);
            // A reused holder may still hold another ad, so it is emptied first.
            ((LinearLayout) holder.itemView).removeAllViews();
            //必须先从父容器中移除，否则会导致系统的广告view无法重用
            LinearLayout parent = (LinearLayout) view.getParent();
            if (parent != null) {
                // Clearing the previous parent, which may be another recycled ad row, detaches the
                // ad view, because addView throws for a view that still has a parent.
                parent.removeAllViews();
            }
            ((LinearLayout) holder.itemView).addView(view);
        }
    }

    /**
     * Replaces any earlier listener; null silences taps because every callback checks for null.
     */
    public void setClickListener(CardClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped row's root view together with headerTag or cellTag.
     */
    public interface CardClickListener {
        public void onCardClick(View view, String tag);
    }
}
