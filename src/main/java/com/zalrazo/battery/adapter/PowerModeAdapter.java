/*
 * RecyclerView adapter listing power modes from a list owned by the caller, one row per PowerMode
 * with a radio button showing whether it is selected. Row taps, edits and deletes all go to the
 * OnModeClickListener. Edit and delete buttons appear only for modes whose type is "customer", and
 * the first three positions get fixed descriptions. Removing a mode is left to the list's owner;
 * onItemRemoved only sends the notifications.
 */
package com.zalrazo.battery.adapter;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrazo.battery.model.PowerMode;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

import java.util.List;

public class PowerModeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PowerMode> modes = null;

    public PowerModeAdapter(List<PowerMode> modes) {
        this.modes = modes;
    }

    @Override
    public int getItemCount() {
        return modes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode_layout, parent, false);

        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AppCompatRadioButton radioButton = holder.itemView.findViewById(R.id.mode_radio_button);
        RippleView rippleView = holder.itemView.findViewById(R.id.mode_item_view_box);
        // The lambdas capture position at bind time. onItemRemoved follows up with
        // notifyDataSetChanged so that every row is rebound with its current position.
        rippleView.setOnRippleCompleteListener(view -> listener.onModeItemClick(view, modes.get(position), position));
        TextView title = holder.itemView.findViewById(R.id.tv_mode_title);
        TextView content = holder.itemView.findViewById(R.id.tv_mode_summary);

        Button edit = holder.itemView.findViewById(R.id.btn_mode_edit);
        Button delete = holder.itemView.findViewById(R.id.btn_mode_delete);

        // Both buttons are hidden first because holders are recycled. A row reused from a custom
        // mode would otherwise keep its buttons visible.
        edit.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        // Only custom modes, typed "customer", offer edit and delete.
        if (modes.get(position).type.equals("customer")) {
            delete.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);
            delete.setOnClickListener(v -> {
                listener.onModeDelete(modes.get(position), position);
            });

            edit.setOnClickListener(v -> {
                listener.onModeEdit(modes.get(position));
            });
        }
        title.setText(modes.get(position).modelName);

        // Descriptions depend on position, not on the mode. Positions 0 to 2 show the general,
        // sleep and standby texts, and later rows have their text cleared.
        switch (position) {
            case 0:
                content.setText(R.string.general_saving_desc);
                break;
            case 1:
                content.setText(R.string.sleep_mode_desc);
                break;
            case 2:
                content.setText(R.string.prolong_standby);
                break;
            default:
                content.setText(null);
                break;
        }
        radioButton.setChecked(modes.get(position).isSelected());
        // The row view carries its mode as a tag, so code holding only the view can reach the
        // PowerMode.
        holder.itemView.setTag(modes.get(position));
    }

    public interface OnModeClickListener {
        void onModeItemClick(View view, PowerMode mode, int position);
        void onModeEdit(PowerMode model);
        void onModeDelete(PowerMode model, int pos);
    }

    private PowerModeAdapter.OnModeClickListener listener;

    public void setOnModeClickListener(PowerModeAdapter.OnModeClickListener listener) {
        this.listener = listener;
    }

    public void  onItemRemoved(int pos){
        // notifyItemRemoved signals the removal at pos. The full refresh after it rebinds the
        // remaining rows so their captured positions shift down by one.
        notifyItemRemoved(pos);
        notifyDataSetChanged();
    }
}
