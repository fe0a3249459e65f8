/*
 * Settings screen built from the preferences XML, with ad provider lists for banners,
 * interstitials and rewarded interstitials added under "development_category". On creation it
 * copies the ad tracking status into shared preferences and wires three click actions: consuming a
 * debug purchase, sending logs and opening the QA activity. While resumed it listens for
 * preference changes. List preferences get the chosen entry as their summary, and some checkbox
 * keys are passed to O7SDK or copied into the current activity's "prefs" file. The listener is
 * registered in onResume and removed in onPause, so changes are handled only while the screen is
 * in front.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.qa.QaActivity;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        AdsPreferenceUtil.setupProviderPreferenceList(
            this,
            "development_category",
            AdsPreferenceUtil.ProvidersList.BANNERS,
            AdsPreferenceUtil.ProvidersList.INTERSTITIALS,
            AdsPreferenceUtil.ProvidersList.REWARDED_INTERSTITIALS);

        // The value is committed synchronously under "adTrackingDisabled", and this runs before
        // onResume registers the listener, so the write does not reach onSharedPreferenceChanged.
        final boolean isSelected = O7SDK.getAdTrackingEnabledStatus();
        SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
        sharedPref.edit().putBoolean("adTrackingDisabled", isSelected).commit();

        // Each key used with findPreference must exist in the preferences XML; otherwise
        // findPreference returns null and setting the listener throws. Returning true marks the
        // click as handled.
        findPreference("consumeTheNonconsumable").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                O7SDK.getIapManager().consumeDebug();
                return true;
            }
        });

        findPreference("sendLogs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The app's launcher name is passed along with the log request.
                O7VesselApplication.getTopExceptionHandler().sendLogs(
                    "logs@mail.example",
                    getApplicationContext().getResources().getString(R.string.app_launcher_name),
                    "App logs.",
                    null,
                    9);
                return true;
            }
        });

        findPreference("vesselQaReport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Preferences.this, QaActivity.class);
                startActivity(intent);
                return true;
            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen gives null, both instanceof checks fail, and
        // nothing happens.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreferences = (ListPreference) preference;
            listPreferences.setSummary(listPreferences.getEntry());
        }

        if (preference instanceof CheckBoxPreference) {
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            boolean isChecked = checkBoxPreference.isChecked();
            // Only this key is passed to O7SDK, with this activity as the context; the checks are
            // independent, but each key matches at most one.
            if (checkBoxPreference.hasKey() && checkBoxPreference.getKey().equals("adTrackingDisabled")) {
                O7SDK.setAdTrackingEnabledStatus(this, isChecked);
            }
            // This key and the three after it are copied under the same name into the private
            // "prefs" file of the activity that ActivityTracker reports as current. commit writes
            // them synchronously.
            if (checkBoxPreference.hasKey() && checkBoxPreference.getKey().equals("skipRewardedVideoOption")) {
                Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("skipRewardedVideoOption", isChecked)
                    .commit();
            }
            if (checkBoxPreference.hasKey() && checkBoxPreference.getKey().equals("skipRewardedVideoOptionAlwaysNoReward")) {
                Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("skipRewardedVideoOptionAlwaysNoReward", isChecked)
                    .commit();
            }
            if (checkBoxPreference.hasKey() && checkBoxPreference.getKey().equals("vesselUiShortcuts")) {
                Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("vesselUiShortcuts", isChecked)
                    .commit();
            }
            if (checkBoxPreference.hasKey() && checkBoxPreference.getKey().equals("vesselSimulateNoFill")) {
                Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("vesselSimulateNoFill", isChecked)
                    .commit();
            }
        }
    }


}
