/*
 * Settings screen built on the framework PreferenceActivity, with an AppCompat delegate for the
 * toolbar. Preferences are inflated from an XML resource, and their defaults are written into the
 * default shared preferences. onResume copies the stored values into the three list widgets and
 * starts listening for changes; onPause stops listening. A change to the notification setting
 * starts the battery service.
 */
package com.zalrazo.battery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.zalrazo.battery.presenter.HomePresenter;
import com.welsalor.battery.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Created lazily by getDelegate. The lifecycle callbacks below forward to it so that AppCompat
   * toolbar support works inside a non-AppCompat activity.
   */
  private AppCompatDelegate delegate;
  SwitchPreference boostChargePref;
  ListPreference languagePref, temperaturePref, notifyPref;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // AppCompatDelegate needs its view factory installed before super.onCreate, so AppCompat
    // widgets can be substituted during inflation.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);

    // setContentView is overridden below to go through the delegate, so the toolbar looked up next
    // belongs to the delegate's content view.
    setContentView(R.layout.setting_layout);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.mipmap.back);
    setupToolbar(toolbar);

    toolbar.setNavigationOnClickListener(v -> onBackPressed());

    // With readAgain false, the XML defaults are written only if they were never applied before,
    // so stored choices are not overwritten.
    PreferenceManager.setDefaultValues(getBaseContext(), R.xml.setting_preference, false);
    addPreferencesFromResource(R.xml.setting_preference);

    // The keys must match the preference XML. findPreference returns null for an unknown key, and
    // each cast assumes the key maps to that widget type.
    boostChargePref = (SwitchPreference) findPreference("pref_boost_charge_key");
    languagePref = (ListPreference) findPreference("pref_list_language_key");
    temperaturePref = (ListPreference) findPreference("pref_list_temperature_key");
    notifyPref = (ListPreference) findPreference("pref_list_notify_key");

  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);

  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
    // The second argument to getString is returned only when the key has no stored value.
    String temperature = sharedPrefrences.getString("pref_list_temperature_key", "Celsius");
    temperaturePref.setValue(temperature);
    String language = sharedPrefrences.getString("pref_list_language_key", "English");
    languagePref.setValue(language);
    String notify = sharedPrefrences.getString("pref_list_notify_key", "ON");
    Log.e("Tag", "value..." + notify);
    notifyPref.setValue(notify);
    // Registered here and removed in onPause, so change events are handled only while the screen
    // is in the foreground.
    PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
        .registerOnSharedPreferenceChangeListener(SettingsActivity.this);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Inflation goes through the delegate so the AppCompat toolbar and widgets are set up.
    getDelegate().setContentView(layoutResID);
    SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
    String language = sharedPrefrences.getString("pref_list_language_key", "English");
    String temperature = sharedPrefrences.getString("pref_list_temperature_key", "Celsius");
    Boolean boostCharging = sharedPrefrences.getBoolean("pref_boost_charge_key", true);
    Boolean isDelheme = sharedPrefrences.getBoolean("pref_key_auto_delete", true);
    String notify = sharedPrefrences.getString("pref_list_notify_key", "ON");

  }


  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();

  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  private void setupToolbar(Toolbar toolbar) {
    getDelegate().setSupportActionBar(toolbar);
  }

  /**
   * Created on first use, because onCreate needs the delegate before super.onCreate has run.
   */
  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Log.e("tag", "onSharedPreferenceChanged....");
    // Only the temperature, language and notification keys do anything. The boost-charge and
    // auto-delete cases just break.
    switch (key) {
      case "pref_boost_charge_key":
         break;
      case "pref_list_temperature_key":
        // Copies the stored value into the list widget so the selection it shows matches storage.
        temperaturePref.setValue(sharedPreferences.getString("pref_list_temperature_key", "Celsius"));
        break;
      case "pref_list_language_key":
         languagePref.setValue(sharedPreferences.getString("pref_list_language_key", "English"));
        break;
      case "pref_key_auto_delete":
        break;
      case "pref_list_notify_key":
        String notify = sharedPreferences.getString("pref_list_notify_key", "ON");
        notifyPref.setValue(notify);
        Log.e("tag", "notify...." + notify);
        // If the service is already running, startService delivers the intent to that instance
        // instead of creating a new one.
        startService(new Intent(SettingsActivity.this, HomePresenter.BatteryService.class));
       break;

    }
  }

}
