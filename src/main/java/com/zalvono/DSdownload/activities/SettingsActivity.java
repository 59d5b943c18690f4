/*
 * Shows SettingsFragment, built with the intent's "from_login" flag. Any preference that names a
 * fragment class opens that fragment in the same container and pushes it on the back stack. The up
 * arrow first pops that stack and finishes the activity only when there is nothing left to pop.
 */
package com.zalvono.DSdownload.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.SettingsFragment;

/**
 * Phone host of action SETTINGS: the settings screen, or the about screen when opened from login
 * (extra "from_login"). A preference naming a fragment (the NAS's download settings) opens it here.
 */
public class SettingsActivity extends ToolbarActivity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // Read only on first creation; after that the restored fragment keeps the arguments it
            // was built with.
            boolean fromLogin = getIntent().getBooleanExtra("from_login", false);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SettingsFragment.newInstance(fromLogin))
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // pref.getFragment() is a class name, instantiated by reflection with the preference's
        // extras as arguments; addToBackStack lets back or up return to the main settings.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, Fragment.instantiate(this, pref.getFragment(), pref.getExtras()))
                .addToBackStack(null)
                .commit();
        // True tells the calling fragment that the switch has been handled.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!getFragmentManager().popBackStackImmediate()) {
            finish();
        }
        // Up is always consumed here, whether it popped a fragment or finished the activity.
        return true;
    }
}
