/*
 * Shows the lock screen settings by hosting LockScreenFragment under a titled toolbar with a back
 * arrow that calls onBackPressed.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.LockScreenFragment;
import com.welsalor.battery.R;

public class LockScreenActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        return LockScreenFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.lock_screen_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
