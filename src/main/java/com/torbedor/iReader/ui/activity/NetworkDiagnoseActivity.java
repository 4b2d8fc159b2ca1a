/*
 * Opens the network diagnosis page as a cover fragment, built by PluginLauncher from the page's
 * address, and closes the activity when no fragment can be made.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * The network diagnosis screen (NetworkDiagnoseFragment in the cover fragments).
 */
public class NetworkDiagnoseActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is added only on a first start; when state is being restored, no second copy is
        // started.
        if (savedInstanceState == null) {
            BaseFragment f = PluginLauncher.createFragment(PluginLauncher.getPageUrl("NetworkDiagnoseFragment"), null);
            // A null fragment means the page could not be built, so the activity ends rather than
            // stay empty.
            if (f == null) {
                finish();
                return;
            }
            getCoverFragmentManager().startFragment(f);
        }
    }
}
