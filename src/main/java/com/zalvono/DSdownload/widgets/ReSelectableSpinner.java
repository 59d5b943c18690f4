package com.zalvono.DSdownload.widgets;

import android.content.Context;
import android.widget.Spinner;

/**
 * Spinner that reports a selection of the position already selected, which the base spinner
 * drops, so a menu-like spinner can run the same entry twice.
 */
public class ReSelectableSpinner extends Spinner {

    public ReSelectableSpinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position) {
        boolean reselected = position == getSelectedItemPosition();
        super.setSelection(position);
        // The base spinner sends no callback when the position is unchanged.
        if (reselected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
