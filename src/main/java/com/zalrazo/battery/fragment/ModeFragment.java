/*
 * Lists the stored power modes, lets the user add, edit, delete and apply them, and keeps the list
 * and the powermode table in step. Modes are loaded once into a list handed to PowerModeAdapter.
 * Adapter callbacks drive delete, edit and a detail dialog whose apply button writes system
 * settings through DeviceUtils and marks that mode as the only selected one. Add and edit both
 * open CustomerModeActivity with the same request code, and editedMode, set just before launch,
 * tells onActivityResult whether to update or insert. Results arrive as extras holding display
 * labels, which are turned back into stored values before the list is reloaded from the database.
 */
package com.zalrazo.battery.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrazo.battery.CustomerModeActivity;
import com.zalrazo.battery.adapter.PowerModeAdapter;
import com.zalrazo.battery.db.PowerModeDao;
import com.zalrazo.battery.model.PowerMode;
import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.util.EventReporter;
import com.welsalor.battery.R;

import java.util.List;

public class ModeFragment extends Fragment implements PowerModeAdapter.OnModeClickListener {

    private RecyclerView recyclerView = null;
    private Button addButton = null;
    /**
     * Filled from the database and handed to the adapter; delete, reload and apply change this
     * same list in place.
     */
    private List<PowerMode> modes = null;
    private PowerModeAdapter adapter = null;
    private PowerModeDao dao = null;
    /**
     * Mode being edited in CustomerModeActivity, or null while adding; onActivityResult reads it
     * to choose update or insert.
     */
    private PowerMode editedMode = null;

    public ModeFragment() {
    }

    public static ModeFragment newInstance() {
        return new ModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the application context, so the database helper made from it is not tied to
        // this activity.
        dao = new PowerModeDao(getContext().getApplicationContext());
        EventReporter.reportBatteryEvent(getActivity(), "ModePowerFragment", "show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.mode_layout_fragment, container, false);
        addButton = contentView.findViewById(R.id.btn_add_customer_mode);
        recyclerView = contentView.findViewById(R.id.recycler_view_mode);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //init data
        modes = dao.getAll();
        adapter = new PowerModeAdapter(modes);
        adapter.setOnModeClickListener(this);
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), CustomerModeActivity.class);
            // Cleared so the result is saved as a new mode, not as an update of the last edited
            // one.
            editedMode = null;
            // RESULT_FIRST_USER serves as the request code for both add and edit; onActivityResult
            // checks only this code.
            this.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
        });
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Activity.RESULT_FIRST_USER) {
            if (resultCode == Activity.RESULT_OK) {
                // Extras use CustomerModeFragment's keys; the brightness and timeout labels must
                // be present, since they are searched below.
                String modelName = data.getStringExtra(CustomerModeFragment.modeNameKey);
                String screenLight = data.getStringExtra(CustomerModeFragment.screenLightKey);
                String screenTimeout = data.getStringExtra(CustomerModeFragment.screenTimeoutKey);
                // A missing switch extra counts as false.
                boolean switchShock = data.getBooleanExtra(CustomerModeFragment.switchShockKey, false);
                boolean switchWifi = data.getBooleanExtra(CustomerModeFragment.switchWifiKey, false);
                boolean switchBluetooth = data.getBooleanExtra(CustomerModeFragment.switchBluetoothKey, false);
                boolean switchTouch = data.getBooleanExtra(CustomerModeFragment.switchFeedbackKey, false);

                //add or update customer mode
                PowerMode mode = new PowerMode();
                mode.modelName = modelName;
                // Brightness labels map as follows: any label containing "auto" becomes "auto", a
                // label with "%" at index 3 such as "100% >" keeps 3 characters ("100"), and any
                // other label keeps 2 characters, e.g. "50% >" becomes "50".
                if (screenLight.contains("auto")) {
                    mode.screenLight = "auto";
                } else {
                    if (screenLight.indexOf('%') == 3) {
                        mode.screenLight = screenLight.substring(0, 3);
                    } else {
                        mode.screenLight = screenLight.substring(0, 2);
                    }
                }
                // Timeout labels become seconds stored as text, e.g. a label containing "2min"
                // becomes "120". A label matching none leaves screenSleepTime as the no-argument
                // constructor set it.
                if (screenTimeout.contains("15s")) {
                    mode.screenSleepTime = "15";
                } else if (screenTimeout.contains("30s")) {
                    mode.screenSleepTime = "30";
                } else if (screenTimeout.contains("1min")) {
                    mode.screenSleepTime = "60";
                } else if (screenTimeout.contains("2min")) {
                    mode.screenSleepTime = "120";
                } else if (screenTimeout.contains("5min")) {
                    mode.screenSleepTime = "300";
                } else if (screenTimeout.contains("10min")) {
                    mode.screenSleepTime = "600";
                } else if (screenTimeout.contains("30min")) {
                    mode.screenSleepTime = "1800";
                }
                // Booleans are stored as the text "true" or "false", which getAll and the apply
                // button compare against.
                mode.switchWifi = switchWifi + "";
                mode.switchShock = switchShock + "";
                mode.switchBluetooth = switchBluetooth + "";
                mode.switchTouchFeedback = switchTouch + "";
                // Every mode saved here is typed "customer", including an edited one.
                mode.type = "customer";
                // An edit keeps the edited mode's selected state; a new mode is not selected.
                if (editedMode != null) {
                    mode.setSelected(editedMode.isSelected());
                    dao.update(mode, editedMode.get_id());
                } else {
                    mode.setSelected(false);
                    dao.insert(mode);
                }
                // Reloading from the database gives a new row its generated _id and shows an edit.
                reloadModes();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance(getContext()).trackScreen(R.string.mode_fragment);
    }

    @Override
    public void onModeItemClick(View v, PowerMode model, int position) {
        // The position is kept by the dialog and later picks the mode to mark as selected.
        showModeDetail(model, position);
    }

    @Override
    public void onModeDelete(PowerMode model, int position) {
        // The row is deleted by id, and the same object is removed from modes before the adapter
        // is told which position went.
        dao.delete(model.get_id());
        modes.remove(model);
        adapter.onItemRemoved(position);
    }

    @Override
    public void onModeEdit(PowerMode model) {
        Intent intent = new Intent(getActivity(), CustomerModeActivity.class);
        // The mode travels as an intent extra, so PowerMode must be Serializable or Parcelable for
        // this putExtra to compile.
        intent.putExtra("mode_bundle_key", model);
        editedMode = model;
        this.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
    }

    private void showModeDetail(PowerMode model, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.mode_detail, null);
        Button applyButton = view.findViewById(R.id.btn_apply);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        TextView wifiValue = view.findViewById(R.id.tv_wifi_value);
        TextView modeName = view.findViewById(R.id.tv_mode_name);
        TextView bluetoothValue = view.findViewById(R.id.tv_bluetooth_value);
        TextView vibrateValue = view.findViewById(R.id.tv_vibrate_value);
        TextView brightValue = view.findViewById(R.id.tv_screen_light_value);
        TextView screenTimeoutValue = view.findViewById(R.id.tv_screen_timeout_value);

        modeName.setText(model.modelName);
        // Switch text is parsed with Boolean.valueOf, so only "true" in any letter case shows ON.
        bluetoothValue.setText(Boolean.valueOf(model.switchBluetooth).booleanValue() ? "ON" : "OFF");
        wifiValue.setText(Boolean.valueOf(model.switchWifi).booleanValue() ? "ON" : "OFF");
        vibrateValue.setText(Boolean.valueOf(model.switchShock).booleanValue() ? "ON" : "OFF");
        // Brightness shows as "auto" or as the stored number with a percent sign, e.g. "50" shows
        // as 50%. The timeout shows in seconds, e.g. "120" as 120s.
        if (model.screenLight.equals("auto")) {
            brightValue.setText("auto");
        } else {
            brightValue.setText(model.screenLight + "%");
        }
        screenTimeoutValue.setText(model.screenSleepTime + "s");
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Apply writes brightness, Wi-Fi, Bluetooth and the screen timeout, converting stored
        // seconds to milliseconds (e.g. "60" gives 60000). It then makes this mode the only
        // selected one.
        applyButton.setOnClickListener(v -> {
            // Brightness
            if (model.screenLight.equals("auto")) {
                // Automatic mode first sets full brightness, then switches the system to automatic
                // brightness.
                DeviceUtils.setScreenBrightness(1.0, getContext(), getActivity());
                DeviceUtils.setScreenBrightnessMode(getActivity(), Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                // A stored percentage becomes a 0 to 1 fraction, e.g. "50" gives 0.5; the text
                // must be a whole number or parseInt throws.
                DeviceUtils.setScreenBrightness((double) (Integer.parseInt(model.screenLight)) / 100, getContext(), getActivity());
            }
            // Wifi
            if (model.switchWifi.equals("true")) {
                DeviceUtils.setWifiEnabled(getContext(), true);
            } else {
                DeviceUtils.setWifiEnabled(getContext(), false);
            }

            // Bluetooth
            if (model.switchBluetooth.equals("true")) {
                DeviceUtils.setBluetoothEnabled(true);
            } else {
                DeviceUtils.setBluetoothEnabled(false);
            }

            // Screen timeout
            DeviceUtils.setScreenOffTimeout(getContext(), Integer.parseInt(model.screenSleepTime) * 1000);
            //reset ui
            com.annimon.stream.Stream.of(modes).forEach(powerMode -> {
                // Every mode is cleared and written back first, so once the chosen one is set
                // exactly one row is selected.
                powerMode.setSelected(false);
                dao.update(powerMode, powerMode.get_id());
            });
            // The position must still index this mode in modes when Apply is pressed.
            PowerMode curMode = modes.get(position);
            curMode.setSelected(true);
            dao.update(curMode, curMode.get_id());
            // All rows are rebound so each selection mark matches the new state.
            adapter.notifyItemRangeChanged(0, modes.size());
            dialog.cancel();
        });

        cancelButton.setOnClickListener(v -> dialog.cancel());
    }

    private void reloadModes() {
        //重新加载数据库中的模式进入列表中
        modes.clear();
        modes.addAll(dao.getAll());
        adapter.notifyDataSetChanged();
        adapter.notifyItemChanged(0, modes.size());
    }
}
