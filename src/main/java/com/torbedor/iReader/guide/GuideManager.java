package com.torbedor.iReader.guide;

import com.torbedor.iReader.DB.SPHelperTemp;

/** Which one-time guides are still to show: a guide is shown once, then its key is marked in SPHelperTemp. */
public class GuideManager {

    /** True while the guide of that key has not been shown (guideType names the kind of guide). */
    public static boolean shouldShowGuide(String key, int guideType) {
        // A key never stored reads false, so a new guide shows once.
        return !SPHelperTemp.getInstance().getBoolean(key, false);
    }

    public static void setGuideShown(String key) {
        SPHelperTemp.getInstance().setBoolean(key, true);
    }

    // ---- the bookshelf ----

    public static boolean isGuideShown(String key) {
        return SPHelperTemp.getInstance().getBoolean(key, false);
    }

    public static boolean needShowGuide(String key) {
        return !isGuideShown(key);
    }

    // The guide showing now (its key), as the reader's guides set it.

    static String sShowingKey;

    public static boolean isShowing(String key) {
        return key != null && key.equals(sShowingKey);
    }

    /** The reader's name for shouldShowGuide. */
    public static boolean needShowGuide(String key, int guideType) {
        return shouldShowGuide(key, guideType);
    }
}
