/*
 * Gives subclasses a shared screen. onCreate inflates one layout and lets the subclass set up its
 * toolbar from it. It then puts the subclass's main fragment into a single container. showFragment
 * later swaps whatever fills that container, without a back stack entry.
 */
package com.zalrazo.battery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.welsalor.battery.R;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_main);
        initToolbar();
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment in the
        // container. Reusing it means createMainFragment runs only on a first launch.
        Fragment main = fm.findFragmentById(R.id.fragment_container);
        if (main == null) {
            main = createMainFragment();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, main, "main");
        transaction.commit();

    }


    public abstract Fragment createMainFragment();
    public   abstract  void  initToolbar();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

}
