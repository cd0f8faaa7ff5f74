/*
 * Displays three battery readings that are passed in as strings. newInstance stores temperature,
 * voltage and technology in the arguments Bundle, onCreate copies them into fields and reports a
 * show event, and onCreateView writes them into three text views.
 */
package com.zalrazo.battery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.EventReporter;
import com.welsalor.battery.R;

public class BatteryInfoFragment extends Fragment {
    /**
     * All three fields stay null when the fragment has no arguments. TextView.setText(null) then
     * shows empty text.
     */
    private String temperature;
    private String voltage;
    private String technology;

    /**
     * These keys must match the ones read back in onCreate(Bundle). A mismatch leaves that field null.
     */
    public static BatteryInfoFragment newInstance(String temp, String volt, String tech) {
        BatteryInfoFragment fragment = new BatteryInfoFragment();
        Bundle args = new Bundle();
        args.putString("temperature", temp);
        args.putString("voltage", volt);
        args.putString("technology", tech);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            temperature = getArguments().getString("temperature");
            voltage = getArguments().getString("voltage");
            technology = getArguments().getString("technology");
        }
        // Reported from onCreate, so it fires once each time the fragment is created, not on every
        // resume. getActivity() is already set by this point because onAttach runs before
        // onCreate.
        EventReporter.reportBatteryEvent(getActivity(), "BatteryInfoFragment", "show");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen tracking runs on every resume, unlike the show event reported from onCreate.
        Analytics.getInstance(getContext()).trackScreen(R.string.battery_info_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.battery_info_activity, container, false);
        TextView temperatureTV = view.findViewById(R.id.tv_temperature_content);
        TextView voltageTV = view.findViewById(R.id.tv_voltage_content);
        TextView technologyTV = view.findViewById(R.id.tv_technology_content);
        temperatureTV.setText(temperature);
        voltageTV.setText(voltage);
        technologyTV.setText(technology);
        return view;
    }
}
