/*
 * Preference screen that runs in one of two modes, chosen by the "from_login" argument. In about
 * mode it loads the about preferences and shows only the app version. In settings mode it also
 * shows the saved server address and account from the "settings" shared preferences, and offers a
 * logout entry that asks for confirmation. Instances must be made through `newInstance`, because
 * `onCreate` reads `getArguments()` without a null check.
 */
package com.zalvono.DSdownload.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.utils.Utils;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private Preference prefLogout;

    private PreferenceScreen mDSAddressPref;
    private PreferenceScreen mAccountPref;
    private PreferenceScreen mVersionPref;

    private boolean mIsFromLogin = false;

    public SettingsFragment() {
        super();
    }

    public static SettingsFragment newInstance(boolean isFromLogin) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("from_login", isFromLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must exist, which `newInstance` guarantees; a missing key means settings mode.
        mIsFromLogin = getArguments().getBoolean("from_login", false);

        if(mIsFromLogin) {
            getActivity().setTitle(R.string.str_about);

            addPreferencesFromResource(R.xml.preference_about);
            setupVersion();
        } else {
            addPreferencesFromResource(R.xml.preference_settings);

            mDSAddressPref = (PreferenceScreen)findPreference("ds_address");
            mAccountPref = (PreferenceScreen)findPreference("account");

            prefLogout = findPreference("login_info_logout");
            prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.showLogoutConfirm(getActivity());

                    // Returning true marks the click as handled.
                    return true;
                }
            });

            // Missing keys show as empty summaries rather than failing.
            SharedPreferences pref = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            final String dsAddr = pref.getString("address", "");
            final String account = pref.getString("account", "");
            mDSAddressPref.setSummary(dsAddr);
            mAccountPref.setSummary(account);

            setupVersion();
        }
    }

    private void setupVersion() {
        mVersionPref = (PreferenceScreen)findPreference("version");

        try {
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The version name and code are joined, with the code padded to three digits. For
            // example, versionName "1.2" and versionCode 7 give "1.2-007"; codes above 999 print
            // all their digits.
            final String version = String.format(Locale.getDefault(), "%s-%03d", packageInfo.versionName, packageInfo.versionCode);
            mVersionPref.setSummary(version);
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Fetch Package information failed");
            mVersionPref.setSummary("");
        }
    }
}
