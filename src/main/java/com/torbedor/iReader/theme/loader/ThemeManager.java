package com.torbedor.iReader.theme.loader;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;

/** The current skin's colours, flags and drawables: the built-in skin is the app's resources. */
public class ThemeManager {

    private static ThemeManager sInstance;

    public static synchronized ThemeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeManager();
        }
        return sInstance;
    }

    private Resources res() {
        return APP.getAppContext().getResources();
    }

    public int getColor(int resId) {
        return res().getColor(resId);
    }

    public boolean getBoolean(int resId) {
        return res().getBoolean(resId);
    }

    public Drawable getDrawable(int resId) {
        return res().getDrawable(resId).mutate();
    }
}
