/*
 * Shows one ripple button that flips the boolean saved under "lock_screen_key" and then leaves the
 * screen through the activity's back handling. The label reads "ENABLE" while the stored value is
 * true and "DISABLE" while it is false, and a tap switches it to match the newly saved value.
 */
package com.zalrazo.battery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

public class LockScreenFragment extends Fragment {


    public static LockScreenFragment newInstance() {
        LockScreenFragment lockScreenFragment = new LockScreenFragment();

        return lockScreenFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_screen_layout_fragment, container, false);
        final RippleView rippleView = view.findViewById(R.id.btn_disable_rv);
        final Button textView = view.findViewById(R.id.btn_disable_rv_text);
        final boolean lockSwitch = DeviceUtils.getSavedBoolean("lock_screen_key", getContext());

        textView.setText(lockSwitch ? "ENABLE" : "DISABLE");

        // lockSwitch is read once when the view is built, so the saved value is its negation: with
        // true stored, a tap saves false and the label becomes "DISABLE".
        rippleView.setOnRippleCompleteListener(v -> {
            DeviceUtils.saveBoolean("lock_screen_key", !lockSwitch, getContext());
            textView.setText(lockSwitch ? "DISABLE" : "ENABLE");
            getActivity().onBackPressed();
        });

        return view;
    }

}
