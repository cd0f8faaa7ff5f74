/*
 * Gives BaseActivity the power-mode fragment as main content and a titled toolbar whose navigation
 * icon goes back.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.ModeFragment;
import com.welsalor.battery.R;

/**
 * Hosts ModeFragment, the list of power modes, under a toolbar titled power_mode_title.
 */
public class ModePowerActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        return ModeFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.power_mode_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        // The arrow goes through onBackPressed, so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // Must follow setSupportActionBar, which makes this toolbar the action bar being
        // configured.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
