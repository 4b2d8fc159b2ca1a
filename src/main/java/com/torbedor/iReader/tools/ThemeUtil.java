package com.torbedor.iReader.tools;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/**
 * Backgrounds in the current skin.
 */
public class ThemeUtil {

    public static Drawable getTitleBarBackground() {
        // Looked up in the ThemeManager on every call, so a skin change shows from the next call
        // on.
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_title_bar_background);
    }

    public static Drawable getContentBackground() {
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_content_background);
    }

    /** The title bar's background on the view; callers pass bars that only exist while they show (null otherwise). */
    public static void setViewBackground(View view) {
        if (view != null) {
            // A null view is skipped, so callers need not check whether the bar exists.
            view.setBackgroundDrawable(getTitleBarBackground());
        }
    }
}
