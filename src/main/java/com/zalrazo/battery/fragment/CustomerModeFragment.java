/*
 * Builds the form for one custom power mode (a name, a screen timeout label, a brightness label
 * and four switches) and returns it to the hosting activity as a result. When the activity's
 * intent carries a PowerMode under "mode_bundle_key", the fields are filled from it. Otherwise the
 * name is numbered from a saved counter and only the wifi switch is turned on. In both cases the
 * save button increments that counter, copies every field into a result Intent under the public
 * key strings, sets RESULT_OK and finishes the activity. The two labels are picked from
 * single-choice dialogs and are returned as displayed text, not as numbers.
 */
package com.zalrazo.battery.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrazo.battery.model.PowerMode;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.MySliderButton;
import com.welsalor.battery.R;

import java.io.Serializable;

public class CustomerModeFragment extends Fragment {
    /**
     * Preference key for the running count of saved modes, which numbers the default name of a new
     * form.
     */
    public static String selfGrowthKey = "self_growth_key";

    /**
     * Extra names for the result Intent built by the save button; whoever reads the result must
     * look values up with these same strings.
     */
    public static String modeNameKey = "mode_name";
    public static String screenTimeoutKey = "screen_timeout";
    public static String screenLightKey = "screen_light";
    public static String switchShockKey = "switch_shock";
    public static String switchWifiKey = "switch_wifi";
    public static String switchBluetoothKey = "switch_bluetooth";
    public static String switchFeedbackKey = "switch_feedback";

    private EditText modeNameInput;
    private TextView screenTimeoutView;
    private TextView screenLightView;

    private MySliderButton shockSwitch;
    private MySliderButton wifiSwitch;
    private MySliderButton bluetoothSwitch;
    private MySliderButton feedbackSwitch;
    private Button saveButton;


    public static CustomerModeFragment newInstance() {
        CustomerModeFragment customerModeFragment = new CustomerModeFragment();

        return customerModeFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_mode_fragment, null);
        screenLightView = view.findViewById(R.id.tv_screen_light_select);
        modeNameInput = view.findViewById(R.id.ed_mode_name);
        // Final so both save lambdas can capture it. The two branches give the same text: a count
        // of 0 yields "customer_name 1" and a count of 3 yields "customer_name 4".
        final long modeCount = DeviceUtils.getSavedLong(selfGrowthKey, getContext());
        if (modeCount == 0) {
            modeNameInput.setText(getContext().getString(R.string.customer_name) + " 1");
        } else {
            modeNameInput.setText(getContext().getString(R.string.customer_name) + " " + (modeCount + 1));
        }


        screenTimeoutView = view.findViewById(R.id.tv_screen_timeout_select);

        shockSwitch = view.findViewById(R.id.slider_btn_shock);
        wifiSwitch = view.findViewById(R.id.slider_btn_wifi);
        bluetoothSwitch = view.findViewById(R.id.slider_btn_bluetooth);
        feedbackSwitch = view.findViewById(R.id.slider_btn_touch_feedback);

        saveButton = view.findViewById(R.id.btn_customer_mode_save);
        // The mode to edit comes from the activity's launching intent, not from fragment
        // arguments, since newInstance sets none.
        Serializable modeSerializable = getActivity().getIntent().getSerializableExtra("mode_bundle_key");

        if (modeSerializable == null) {
            wifiSwitch.setChecked(true);
            saveButton.setOnClickListener(v -> {
                // Stores count + 1: a form named 4 from a count of 3 saves 4, so the next new form
                // is named 5.
                DeviceUtils.saveLong(selfGrowthKey, modeCount + 1, getContext());
                Intent intent = new Intent();
                intent.putExtra(modeNameKey, modeNameInput.getText().toString());
                // Timeout and brightness travel as their visible text; after a dialog pick that
                // text includes the trailing " >", for example "1min >".
                intent.putExtra(screenTimeoutKey, screenTimeoutView.getText().toString());
                intent.putExtra(screenLightKey, screenLightView.getText().toString());
                intent.putExtra(switchShockKey, shockSwitch.getChecked());
                intent.putExtra(switchWifiKey, wifiSwitch.getChecked());
                intent.putExtra(switchBluetoothKey, bluetoothSwitch.getChecked());
                intent.putExtra(switchFeedbackKey, feedbackSwitch.getChecked());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            });
        } else {
            // Any other Serializable type stored under that key throws ClassCastException here.
            PowerMode powerMode = (PowerMode) modeSerializable;
            // PowerMode keeps switches as strings; Boolean.parseBoolean gives true only for "true"
            // in any letter case, so null or other text leaves the switch off.
            wifiSwitch.setChecked(Boolean.parseBoolean(powerMode.switchWifi));
            modeNameInput.setText(powerMode.modelName);
            // screenSleepTime is whole seconds as a string, shown as the dialog's label: "30" gives
            // "30s >" and "300" gives "5min >". Non-numeric text throws NumberFormatException.
            screenTimeoutView.setText((Integer.parseInt(powerMode.screenSleepTime) < 60 ? powerMode.screenSleepTime + "s" : Integer.parseInt(powerMode.screenSleepTime) / 60 + "min") + " >");
            // "auto" is shown unchanged, and any other value must parse as an integer: "50"
            // becomes "50%". No " >" is appended here, so an unchanged edit returns "50%" rather
            // than "50% >".
            screenLightView.setText((powerMode.screenLight.equals("auto") ? powerMode.screenLight : Integer.parseInt(powerMode.screenLight) + "%"));
            shockSwitch.setChecked(Boolean.parseBoolean(powerMode.switchShock));
            bluetoothSwitch.setChecked(Boolean.parseBoolean(powerMode.switchBluetooth));
            feedbackSwitch.setChecked(Boolean.parseBoolean(powerMode.switchTouchFeedback));
            // Same result as the new-mode branch, and the count still advances even though an
            // existing mode is being edited.
            saveButton.setOnClickListener(v -> {
                DeviceUtils.saveLong(selfGrowthKey, modeCount + 1, getContext());
                Intent intent = new Intent();
                intent.putExtra(modeNameKey, modeNameInput.getText().toString());
                intent.putExtra(screenTimeoutKey, screenTimeoutView.getText().toString());
                intent.putExtra(screenLightKey, screenLightView.getText().toString());
                intent.putExtra(switchShockKey, shockSwitch.getChecked());
                intent.putExtra(switchWifiKey, wifiSwitch.getChecked());
                intent.putExtra(switchBluetoothKey, bluetoothSwitch.getChecked());
                intent.putExtra(switchFeedbackKey, feedbackSwitch.getChecked());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            });
        }

        screenLightView.setOnClickListener(v -> showScreenLightDialog());

        screenTimeoutView.setOnClickListener(v -> showScreenTimeoutDialog());

        return view;
    }

    private void showScreenLightDialog() {
        final String[] screenLightValues = {"10%", "20%", "30%", "40%", "50%", "100%", "auto"};
        // The list always opens with the first entry checked, whatever the label currently shows.
        int positionLight = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.dialog_title_screen_light))
                .setSingleChoiceItems(screenLightValues, positionLight, (dialog, pos) -> {
                    // The " >" suffix becomes part of the value returned on save.
                    screenLightView.setText(screenLightValues[pos] + " >");
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showScreenTimeoutDialog() {
        // These are display labels, not seconds. They pass through unchanged and must match the
        // labels ModeFragment maps to seconds.
        final String[] screenTimeoutValues = {"15s", "30s", "1min", "2min", "5min", "10min", "30min"};
        // Preselects "15s" every time, independent of the current label.
        int position = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.dialog_title_screen_timeout))
                .setSingleChoiceItems(screenTimeoutValues, position, (dialog, pos) -> {
                    screenTimeoutView.setText(screenTimeoutValues[pos] + " >");
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
