package com.zalvono.DSdownload.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that never shows the on-screen zoom buttons; pinch zoom stays as the settings allow.
 */
public class NoZoomControlWebView extends WebView {

    public NoZoomControlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setDisplayZoomControls(false);
    }
}
