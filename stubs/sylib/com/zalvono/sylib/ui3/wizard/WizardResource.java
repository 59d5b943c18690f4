/*
 * Stand-in for the maker's library: the resources of one wizard page (image, icon or -1 for none,
 * title, description) and an optional link text with the action its click reports.
 */
package com.zalvono.sylib.ui3.wizard;

public class WizardResource {
    final int mImageRes;
    final int mIconRes;
    final int mTitleRes;
    final int mDescRes;
    int mLinkTextRes;
    String mAction;

    public WizardResource(int imageRes, int iconRes, int titleRes, int descRes) {
        mImageRes = imageRes;
        mIconRes = iconRes;
        mTitleRes = titleRes;
        mDescRes = descRes;
    }

    public WizardResource setAction(int linkTextRes, String action) {
        mLinkTextRes = linkTextRes;
        mAction = action;
        return this;
    }
}
