package com.torbedor.iReader.online.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * The page activity: opens the page of its "url" extra (with the other extras as its arguments)
 * in its cover fragments, and ends with the last of them.
 */
public class ActivityOnline extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a restore the fragments come back on their own.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("url");
            Bundle args = getIntent().getExtras();
            if (args != null) {
                // The url travels separately, so the page's arguments are only the other extras.
                args.remove("url");
            }
            // When nothing opens, the empty activity would stay, so it closes.
            if (!PluginRely.startActivityOrFragment(this, url, args)) {
                finish();
            }
        }
    }
}
