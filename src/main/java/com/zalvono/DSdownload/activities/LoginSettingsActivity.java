/*
 * Shows LoginSettingsFragment below a toolbar, and the up arrow finishes the activity.
 */
package com.zalvono.DSdownload.activities;

import android.os.Bundle;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.LoginSettingsFragment;

/**
 * Host of action LOGIN_SETTINGS: the settings of the sign-in screen.
 */
public class LoginSettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment it already had, so adding
        // one again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new LoginSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
