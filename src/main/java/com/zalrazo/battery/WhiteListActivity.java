/*
 * Whitelist screen hosted by BaseActivity. It opens with a WhiteListFragment in mode 1. When that
 * fragment reports an add click, a mode 2 fragment is pushed on top, and submitting goes back.
 */
package com.zalrazo.battery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.zalrazo.battery.fragment.WhiteListFragment;
import com.welsalor.battery.R;

public class WhiteListActivity extends BaseActivity implements WhiteListFragment.OnWhiteListActionListener {

  private Toolbar toolbar;

  @Override
  public Fragment createMainFragment() {
    return WhiteListFragment.newInstance(1);
  }

  @Override
  public void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.save_safe_title));
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.mipmap.back);
    toolbar.setNavigationOnClickListener(v -> onBackPressed());
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }


  @Override
  public void onAddClick() {
    showFragment(WhiteListFragment.newInstance(2));
  }

  @Override
  public void onSubmit() {
    onBackPressed();
  }

  @Override
  public void showFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, fragment);
    transaction.addToBackStack("second");
    transaction.commit();
  }

}
