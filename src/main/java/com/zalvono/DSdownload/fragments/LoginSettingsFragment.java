/*
 * Loads the login preferences from XML and copies the save_ip_account checkbox state into the
 * stayLoginSettings shared preferences each time it is clicked.
 */
package com.zalvono.DSdownload.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalvono.DSdownload.R;

public class LoginSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_login_settings);

        final CheckBoxPreference saveIpAccount = (CheckBoxPreference) findPreference("save_ip_account");

        saveIpAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when this listener runs, so isChecked gives the
                // new value, written synchronously by commit.
                getActivity().getSharedPreferences("stayLoginSettings", Context.MODE_PRIVATE)
                             .edit().putBoolean("save_ip_account", saveIpAccount.isChecked())
                             .commit();
                // Returning false lets the normal preference click handling continue.
                return false;
            }
        });
    }
}
