/*
 * Shows the About screen: the app version prefixed with "V", and a ripple button that opens a
 * fixed external web page in the browser. Each resume reports one screen view to Analytics.
 */
package com.zalrazo.battery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrazo.battery.util.Analytics;
import com.zalrazo.battery.util.DeviceUtils;
import com.zalrazo.battery.view.RippleView;
import com.welsalor.battery.R;

/**
 * Fragment for the About screen.
 */
public class AboutFragment extends Fragment {

    Analytics statsHelper = null;

    public AboutFragment() {
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen counts as another view.
        Analytics.getInstance(getContext()).trackScreen(R.string.about_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionTextView = contentView.findViewById(R.id.tv_version);
        // The "V" prefix is added here to whatever DeviceUtils returns.
        String versionName = "V" + DeviceUtils.getVersionName(getContext());
        versionTextView.setText(versionName);
        RippleView facebookButton = contentView.findViewById(R.id.btn_fb);
        facebookButton.setOnRippleCompleteListener(view -> {
            // The context is fetched when the ripple completes, not when the view is built.
            DeviceUtils.openLinkInBrowser("https://www.facebook.com/exampleteam/?ref=ts&fref=ts", getContext());
        });
        return contentView;
    }
}
