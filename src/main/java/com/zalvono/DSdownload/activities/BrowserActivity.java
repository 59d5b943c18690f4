/*
 * Opens the app's browser on the URL passed as the intent extra "url", below a toolbar titled as
 * the browser tab. The URL is stored in the shared BrowserModel and BrowserFragment is then added.
 * The back key goes to the fragment first, while the up arrow closes the screen at once.
 */
package com.zalvono.DSdownload.activities;

import android.os.Bundle;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.BrowserFragment;
import com.zalvono.DSdownload.models.BrowserModel;
import com.zalvono.DSdownload.utils.Utils;

/**
 * Host of action BROWSER: opens the extra "url" in the app's browser.
 */
public class BrowserActivity extends ToolbarActivity implements BrowserFragment.OnActivityListener {
    private BrowserFragment mBrowserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.str_tab_title_browser);

        // Stored before the fragment is added; the commit runs later, so the model already holds
        // the URL when the fragment's view is built.
        BrowserModel.getInstance().setUrl(getIntent().getStringExtra("url"), false);
        // Kept in a field so onBackPressed can ask this fragment.
        mBrowserFragment = new BrowserFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mBrowserFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // handleBackPressed is false when the fragment's view is gone or does not take the press;
        // only then does the default back action close the activity.
        if (!mBrowserFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onLogout() {
        // Required by BrowserFragment.OnActivityListener; the fragment passes its view's logout
        // request on to here.
        Utils.logout(this);
    }
}
