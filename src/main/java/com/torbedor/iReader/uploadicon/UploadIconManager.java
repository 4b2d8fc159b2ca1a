package com.torbedor.iReader.uploadicon;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

/**
 * The avatar upload that could not finish (the path of the picked image is kept under KEY_PENDING).
 * No screen of this build picks an avatar, so check finds nothing to send.
 */
public class UploadIconManager {
    public static final String KEY_PENDING = "upload_icon_pending";
    private static UploadIconManager sInstance;

    /**
     * Created on first use. The method is synchronized so that only one instance is ever made.
     */
    public static synchronized UploadIconManager getInstance() {
        if (sInstance == null) {
            sInstance = new UploadIconManager();
        }
        return sInstance;
    }

    /**
     * Only logs the pending path. Nothing is sent and the key is left as it is.
     */
    public void check() {
        String pending = SPHelper.getInstance().getString(KEY_PENDING, "");
        if (pending.length() > 0) {
            LOG.I("UploadIconManager", "avatar upload pending: " + pending);
        }
    }

    // ---- the avatar's frame ----

    /** The frame drawn around the user's avatar, kept under KEY_FRAME ("" for none). */
    public static final String KEY_FRAME = "upload_icon_frame";

    public static class IconInfo {
        public String frameUrl;
    }

    /** The user's avatar as it is now. */
    public IconInfo getCurrent() {
        // Returns a new object on every call, with "" when no frame is stored.
        IconInfo info = new IconInfo();
        info.frameUrl = SPHelper.getInstance().getString(KEY_FRAME, "");
        return info;
    }
}
