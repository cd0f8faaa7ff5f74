/*
 * Shows the customer mode screen by hosting CustomerModeFragment under a toolbar with a custom
 * title style and a back arrow.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.CustomerModeFragment;
import com.welsalor.battery.R;

public class CustomerModeActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        return CustomerModeFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title style is applied before the title is set, so the text is drawn in
        // MyTitleTextApperance.
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.customer_mode_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
