package com.torbedor.iReader.cloud3.ui;

import com.torbedor.iReader.DB.SPHelper;

/** Whether the cloud shelf syncs by itself, kept in the preferences. */
public class CloudSyncState {

    /**
     * The setting is stored under this key, so renaming it loses what users have saved.
     */
    public static final String KEY_AUTO_SYNC = "cloud_auto_sync";

    public static void setAutoSync(boolean autoSync) {
        SPHelper.getInstance().setBoolean(KEY_AUTO_SYNC, autoSync);
    }

    public static boolean isAutoSync() {
        // Auto sync is off until it has been set.
        return SPHelper.getInstance().getBoolean(KEY_AUTO_SYNC, false);
    }

    // ---- the bookshelf ----

    /** Set when an account change leaves the cloud sync to do later. */
    public static boolean pendingSync;
}
