package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A coloured view behind the status bar of a full-screen activity, so that the bar stays readable
 * while a menu shows; hidden otherwise.
 */
public class SystemBarTintManager {
    private final View mStatusBarTint;

    public SystemBarTintManager(Activity activity, int color, int height) {
        mStatusBarTint = new View(activity);
        mStatusBarTint.setBackgroundColor(color);
        mStatusBarTint.setVisibility(View.GONE);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added last to the decor, so it draws over the content's top edge. The height is the
        // status bar's, passed in.
        decor.addView(mStatusBarTint, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTint.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
