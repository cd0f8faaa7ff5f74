/*
 * Shows the battery details screen. BatteryInfoFragment receives the temperature, voltage and
 * technology strings that the launching intent carried as extras.
 */
package com.zalrazo.battery;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.BatteryInfoFragment;
import com.welsalor.battery.R;

public class BatteryInfoActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        Intent intent = getIntent();
        // getStringExtra returns null for any extra the caller left out, and that null is passed
        // on to the fragment.
        return BatteryInfoFragment.newInstance(intent.getStringExtra("temperature"),
                intent.getStringExtra("voltage"),
                intent.getStringExtra("technology"));
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.battery_info_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
