/*
 * RecyclerView adapter for the home screen cards. items mixes PowerItemMode entries, bound as
 * clickable power cards, with View or NativeAd entries, given the ad container type. One extra
 * position past the end of the list is a placeholder row. When a card's ripple animation
 * completes, the card reports a tag string to the OnCardClickListener. insertView splices a view
 * into the list at runtime.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.zalrazo.battery.BatteryApplication;
import com.zalrazo.battery.model.PowerItemMode;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

import java.util.List;

public class HomeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnCardClickListener listener = null;

    /**
     * This is the list reference passed to the constructor, so insertView adds to the caller's own
     * list.
     */
    List<Object> items = null;
    private Context context;
    private int insertPosition = 0;
    /**
     * Tags handed to onCardClick so the listener can tell which card was tapped.
     */
    public static String
            depthPowerTag = "Depth Power", modePowerTag = "mode power", lockScreenTag = "lock screen";
    public NativeAd nativeAd;

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public HomeCardAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    public void insertView(int index, View view) {
        insertPosition = index;
        // Inserting shifts later positions by one. With 3 cards, insertView(1, v) moves the card
        // at 1 to 2 and the placeholder from position 3 to 4. notifyDataSetChanged then rebinds
        // every row.
        items.add(index, view);
        notifyItemInserted(index);
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Positions at or past items.size() get the placeholder type. Given the extra count below,
        // that is exactly the last position.
        if (position >= items.size()) {
            return 3;
        }
        // NativeAd and View entries both map to type 4. Every other entry is type 2 and is cast to
        // PowerItemMode when bound.
        if (items.get(position) instanceof NativeAd) {
            return 4;
        }
        if (items.get(position) instanceof View) {
            return 4;
        }
        return 2;

    }

    @Override
    public int getItemCount() {
        // One more than the list size, so a placeholder row follows the last card; an empty list
        // still shows that one row.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type gets an anonymous ViewHolder that keeps only itemView, so binding looks up
        // child views again every time.
        switch (viewType) {
            case 2:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_power_mode, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            case 3:
                View placeHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_place_holder, parent, false);
                return new RecyclerView.ViewHolder(placeHolder) {
                };
            case 4:
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ad_view, parent, false);
                return new RecyclerView.ViewHolder(adView) {
                };
            case 5:
                NativeExpressAdView adExpressView = new NativeExpressAdView(parent.getContext());
                AdSize adSize = new AdSize((int) BatteryApplication.screenInfo.width - 20, 100);
                adExpressView.setAdSize(adSize);
                adExpressView.setAdUnitId("YOUR_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adExpressView.loadAd(adRequest);
                return new RecyclerView.ViewHolder(adExpressView) {
                };
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 2:
                RippleView rippleView = holder.itemView.findViewById(R.id.view_box);
                TextView title = holder.itemView.findViewById(R.id.tv_power_title);
                ImageView icon = holder.itemView.findViewById(R.id.iv_power_icon);
                TextView cardInfo = holder.itemView.findViewById(R.id.tv_card_info);
                PowerItemMode model = (PowerItemMode) items.get(position);
                switch (model.TYPE) {
                    case POWER: {
                        title.setText(R.string.power_mode_title);
                        cardInfo.setText(R.string.power_mode_content);
                        icon.setImageResource(R.drawable.mode_power_icon);
                        // listener is read when the ripple completes, so setOnCardClickListener
                        // must have been called before a card is tapped.
                        rippleView.setOnRippleCompleteListener(view -> listener.onCardClick(rippleView, modePowerTag));

                        break;
                    }
                    case AUTOSTART: {
                        title.setText(R.string.auto_start_card_title);

                        // A saved count of -1 shows the text without a number. Otherwise the count
                        // fills the format string, so 5 goes into its placeholder.
                        int num = DeviceUtils.getSavedInt("app_count_key", holder.itemView.getContext());
                        String content = num != -1 ? String.format(holder.itemView.getContext().getString(R.string.auto_start_card_content), num) : holder.itemView.getContext().getString(R.string.auto_start_card_content_num);
                        cardInfo.setText(content);
                        icon.setImageResource(R.drawable.depth_power_cion);
                        rippleView.setOnRippleCompleteListener(view -> listener.onCardClick(rippleView, depthPowerTag));
                        break;
                    }
                    case LOCKSCREEN: {
                        title.setText(R.string.locak_screen_title);
                        cardInfo.setText(R.string.loockscreen_card_content);
                        icon.setImageResource(R.drawable.lock_screen_power);
                        rippleView.setOnRippleCompleteListener(view -> listener.onCardClick(rippleView, lockScreenTag));
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 4:
                View view = (View) items.get(position);
                // A reused holder may still hold another ad, so it is emptied first.
                ((LinearLayout) holder.itemView).removeAllViews();
                // A View can have only one parent, and addView throws if the child is still
                // attached. The view is therefore emptied out of any earlier container first.
                LinearLayout parent = (LinearLayout) view.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }

                // The root of layout_ad_view is taken to be a LinearLayout, the same assumption as
                // the cast used to empty it above.
                LinearLayout linearLayout = (LinearLayout) holder.itemView;
                linearLayout.addView(view);
                break;
            default:
                break;

        }
    }

    public interface OnCardClickListener {
        void onCardClick(View view, String content);

    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.listener = listener;
    }
}
