package com.torbedor.iReader.core.softUpdate;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * The app's own update check (message 1111113 of the shelf). This build is installed by its tests and
 * start command, not from a store, so there is no newer package to offer: the check only logs.
 */
public class SoftUpdateManager {
    public static void checkUpdate(BaseFragment fragment) {
        // A null fragment logs an empty name. Nothing is downloaded or shown.
        LOG.I("SoftUpdateManager", "update check from " + (fragment == null ? "" : fragment.getClass().getSimpleName()));
    }
}
