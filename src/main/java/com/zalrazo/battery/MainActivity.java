/*
 * Builds the toolbar and the three tab buttons, then sends every tab click through selectTab.
 * selectTab runs one fragment transaction that adds or shows the chosen tab's fragment and hides
 * the others. The chosen index is kept in currentTab and written to the instance state, so a
 * rebuilt screen reopens on the same tab.
 */
package com.zalrazo.battery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrazo.battery.fragment.AppContentFragment;
import com.zalrazo.battery.fragment.HomeFragment;
import com.zalrazo.battery.fragment.PowerFragment;
import com.welsalor.battery.R;

/**
 * Launcher screen: the Home, Power and Apps tabs under a toolbar whose menu opens Settings, the
 * safe list and About. Each tab's fragment is made on its first selection and then only hidden
 * and shown again, so it keeps its state.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Serves both as the saved-state key and as the prefix of the fragment tags; tab 1's fragment
     * carries the tag "tab1".
     */
    private static final String KEY_TAB = "tab";
    /**
     * Menu item ids are added in onCreateOptionsMenu and matched in onOptionsItemSelected, so each
     * must stay distinct.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_SAFE_LIST = 2;
    private static final int MENU_ABOUT = 3;

    /**
     * The index in this array is the tab number used by selectTab and createTab: 0 is home, 1 is
     * power, 2 is apps.
     */
    private final int[] tabIds = {R.id.tab_home, R.id.tab_power, R.id.tab_apps};
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.MyTitleTextApperance);
        toolbar.setTitle(getText(R.string.app_name));
        setSupportActionBar(toolbar);
        for (int i = 0; i < tabIds.length; i++) {
            final int tab = i;
            findViewById(tabIds[i]).setOnClickListener(v -> selectTab(tab));
        }
        // getInt gives 0 when the key is absent, so a missing saved value also falls back to Home.
        selectTab(savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_TAB));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    /**
     * Called only when no fragment with that tab's tag exists yet. Any index other than 1 or 2
     * yields HomeFragment.
     */
    private Fragment createTab(int tab) {
        switch (tab) {
            case 1:
                return new PowerFragment();
            case 2:
                return new AppContentFragment();
            default:
                return new HomeFragment();
        }
    }

    private void selectTab(int tab) {
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < tabIds.length; i++) {
            // Tags let a screen rebuilt from saved state find the fragments it already has.
            Fragment fragment = fm.findFragmentByTag(KEY_TAB + i);
            if (i == tab) {
                if (fragment == null) {
                    transaction.add(R.id.main_container, createTab(i), KEY_TAB + i);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            // Every button's look is reset on each call: the chosen tab is selected at full
            // opacity and the others are dimmed to 0.6.
            findViewById(tabIds[i]).setSelected(i == tab);
            findViewById(tabIds[i]).setAlpha(i == tab ? 1f : 0.6f);
        }
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings_title);
        menu.add(Menu.NONE, MENU_SAFE_LIST, Menu.NONE, R.string.save_safe_title);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case MENU_SAFE_LIST:
                startActivity(new Intent(this, WhiteListActivity.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                // Ids other than the three menu items are passed to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
}
