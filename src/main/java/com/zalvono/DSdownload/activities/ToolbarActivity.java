/*
 * Activity base class that installs a Toolbar as the support action bar and starts action modes on
 * that toolbar. The toolbar reference set by setToolBar is shared by the title update and
 * action-mode methods.
 */
package com.zalvono.DSdownload.activities;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;

public class ToolbarActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ActionMode mActionMode;

    public void setToolBar(int toolbarRes) {
        mToolbar = (Toolbar) findViewById(toolbarRes);
        setSupportActionBar(mToolbar);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    public void updateToolBarTitle(CharSequence title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUpEnabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUpEnabled);
        }
    }

    @Nullable
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // This needs setToolBar to have run first, because mToolbar is null until then.
        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    /**
     * Callers call this when their mode ends, so closeActionMode does not finish a mode that is
     * already gone.
     */
    public void onActionModeDestroy() {
        mActionMode = null;
    }

    public boolean closeActionMode() {
        if (mActionMode == null) {
            return false;
        }
        mActionMode.finish();
        onActionModeDestroy();
        return true;
    }
}
