/*
 * Shows the advanced battery view: AppBatteryFragment fills the screen under a toolbar with a
 * title and a back arrow that calls onBackPressed.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.AppBatteryFragment;
import com.welsalor.battery.R;

public class AppBatteryDetailActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        return AppBatteryFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.advance_view_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // This relies on setSupportActionBar having run first; otherwise getSupportActionBar
        // returns null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
