/*
 * Runs the first-launch wizard: it sets a theme by screen size, checks the GDPR agreement on
 * create, and hands the base wizard class its page resources and view ids. Link taps and the start
 * button come back through the overridden callbacks.
 */
package com.zalvono.DSdownload.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.zalvono.DSdownload.R;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.ui3.wizard.AbsWizardActivity;
import com.zalvono.sylib.ui3.wizard.WizardResource;

public class WizardActivity extends AbsWizardActivity implements GDPRHelper.Callbacks {
    private static final String TAG = "WizardActivity";
    private static final String ACTION_SYNOLOGY = "synology";

    @Override
    public void setCustomTheme() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Large screens get a dialog-style theme; other screens get a full-screen theme locked to
        // portrait.
        if (getResources().getBoolean(R.bool.large_screen)) {
            setTheme(R.style.Theme_Synology_Dialog);
        } else {
            setTheme(R.style.Theme_DSdownload_Light_DarkActionBar);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GDPR checking
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
    }

    @Override
    public void onGDPRAgreed(boolean agreed, @Nullable Bundle tag) {
        // We do not care what the result, so do nothing here.
    }

    @Override
    public WizardResource[] getWizardResArray() {
        // There are five pages. Only the first has a link, tagged ACTION_SYNOLOGY for
        // onLinkAction. The third passes -1 where the others pass an icon drawable.
        return new WizardResource[]{
                new WizardResource(R.drawable.wizard_1, R.drawable.wizard_1_icon, R.string.wizard_title_1, R.string.wizard_desc_1)
                        .setAction(R.string.wizard_link_1, ACTION_SYNOLOGY),
                new WizardResource(R.drawable.wizard_2, R.drawable.wizard_2_icon, R.string.wizard_title_2, R.string.wizard_desc_2),
                new WizardResource(R.drawable.wizard_3, -1, R.string.wizard_title_3, R.string.wizard_desc_3),
                new WizardResource(R.drawable.wizard_4, R.drawable.wizard_4_icon, R.string.wizard_title_4, R.string.wizard_desc_4),
                new WizardResource(R.drawable.wizard_5, R.drawable.wizard_5_icon, R.string.wizard_title_5, R.string.wizard_desc_5)
        };
    }

    @Override
    public void onStartClick(View view) {
        // start
        finish();
    }

    @Override
    public void onLinkAction(View view, String action) {
        // Only the first page's action string opens a web page through ACTION_VIEW; any other
        // action string does nothing.
        switch (action) {
            case ACTION_SYNOLOGY:
                Intent site = new Intent(Intent.ACTION_VIEW);
                site.setData(Uri.parse("http://www.vendor.example/products/index"));
                startActivity(site);
                break;
        }
    }

    @Override
    public int getIndicatorResId() {
        return R.id.indicator;
    }

    @Override
    public int getPagerResId() {
        return R.id.pager;
    }

}
