package com.zalvono.lib.util;

import android.view.View;

public class Utilities {

    /**
     * Sets a background drawable and keeps the view's padding, which setBackgroundResource would
     * otherwise replace with the drawable's own.
     */
    public static void resetBackgroundAndPadding(View view, int drawableRes) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }
}
