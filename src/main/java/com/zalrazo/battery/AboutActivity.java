/*
 * Shows the about screen: the base activity hosts the fragment returned by createMainFragment, and
 * initToolbar gives it a styled title and a back arrow.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.AboutFragment;
import com.welsalor.battery.R;

public class AboutActivity extends BaseActivity {

    @Override
    public Fragment createMainFragment() {
        return AboutFragment.newInstance();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.about_title));

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        // The navigation arrow goes through onBackPressed, so it behaves like the system back
        // button.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // getSupportActionBar only returns the toolbar after setSupportActionBar above has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
