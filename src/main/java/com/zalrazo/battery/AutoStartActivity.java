/*
 * Shows the auto-start screen by hosting AutoStartFragment under a toolbar whose back arrow calls
 * onBackPressed.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.AutoStartFragment;
import com.welsalor.battery.R;

public class AutoStartActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        // The fragment's two string arguments are both given as empty strings.
        return AutoStartFragment.newInstance("", "");
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.auto_start_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
