package com.torbedor.iReader.theme.loader;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.listener.ThemeChangeListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The current skin. The built-in skin (mode 0) is the app's resources; a skin file (mode 4) is a
 * properties file whose entries name a color or bool resource and give its value in the skin
 * ("theme_red_font_color=#ff3355"). A color given for a drawable's name paints that drawable.
 * At night (GlobalObserver's night mode) the values are the resources' night ones (values-night).
 */
public class ThemeManager {

    private static ThemeManager sInstance;

    private int mMode = ITheme.MODE_DEFAULT;
    private String mSkinPath;
    private boolean mNight;
    /**
     * Resources with the night configuration, built once on first use at night.
     */
    private Resources mNightResources;
    private final Map<String, String> mSkin = new HashMap<>();
    private final ArrayList<WeakReference<OnThemeChangedListener>> mListeners = new ArrayList<>();

    public static synchronized ThemeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeManager();
        }
        return sInstance;
    }

    public int getMode() {
        return mMode;
    }

    public String getSkinPath() {
        return mSkinPath;
    }

    private Resources res() {
        if (!mNight) {
            return APP.getResources();
        }
        if (mNightResources == null) {
            Configuration config = new Configuration(APP.getResources().getConfiguration());
            // Only the night bits of uiMode change. The UI type bits stay, so the other qualifiers
            // still match.
            config.uiMode = Configuration.UI_MODE_NIGHT_YES | (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
            mNightResources = APP.getAppContext().createConfigurationContext(config).getResources();
        }
        return mNightResources;
    }

    private String skinValue(int resId) {
        // At night the skin file is ignored and the night resources apply.
        if (mSkin.isEmpty() || mNight) {
            return null;
        }
        // Skin entries are keyed by the resource entry name: key theme_red_font_color for
        // R.color.theme_red_font_color.
        return mSkin.get(res().getResourceEntryName(resId));
    }

    public int getColor(int resId) {
        String v = skinValue(resId);
        return v != null ? Color.parseColor(v) : res().getColor(resId);
    }

    public boolean getBoolean(int resId) {
        String v = skinValue(resId);
        return v != null ? Boolean.parseBoolean(v) : res().getBoolean(resId);
    }

    public int getDimensionPixelSize(int resId) {
        return res().getDimensionPixelSize(resId);
    }

    public Drawable getDrawable(int resId) {
        String v = skinValue(resId);
        // mutate keeps later changes to this drawable off the state that resources share with
        // other copies.
        return v != null ? new ColorDrawable(Color.parseColor(v)) : res().getDrawable(resId).mutate();
    }

    public void registerListener(OnThemeChangedListener listener) {
        // Weak references let a screen that never unregisters still be collected.
        // unregisterListener also drops cleared references.
        mListeners.add(new WeakReference<>(listener));
    }

    public void unregisterListener(OnThemeChangedListener listener) {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            OnThemeChangedListener l = mListeners.get(i).get();
            if (l == null || l == listener) {
                mListeners.remove(i);
            }
        }
    }

    /**
     * Switches the skin: mode 0 the built-in one, mode 4 the skin file at path. A file that can't
     * be read leaves the skin as it was and reports onFail.
     */
    public void setThemeMode(int mode, String path, ThemeChangeListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Map<String, String> skin = new HashMap<>();
        if (mode != ITheme.MODE_DEFAULT) {
            Properties p = new Properties();
            // The file is read into a new map first, and the current skin changes only after the
            // whole file has loaded.
            try (InputStream in = new FileInputStream(path)) {
                p.load(in);
                for (String k : p.stringPropertyNames()) {
                    String v = p.getProperty(k).trim();
                    if (v.startsWith("#")) {
                        // Parsed only to reject a bad color now, so a bad file fails here rather
                        // than at draw time.
                        Color.parseColor(v);
                    }
                    skin.put(k, v);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onFail();
                }
                return;
            }
        }
        mMode = mode;
        mSkinPath = mode == ITheme.MODE_DEFAULT ? null : path;
        mSkin.clear();
        mSkin.putAll(skin);
        notifyThemeChanged();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** Switches to the night values or back (GlobalObserver.setNight), and every screen on show redraws. */
    public void setNight(boolean night) {
        if (mNight != night) {
            mNight = night;
            notifyThemeChanged();
        }
    }

    private void notifyThemeChanged() {
        // Iterates over a copy, so a listener may register or unregister while it is being told.
        for (WeakReference<OnThemeChangedListener> ref : new ArrayList<>(mListeners)) {
            OnThemeChangedListener l = ref.get();
            if (l != null) {
                l.onThemeChanged(true);
            }
        }
    }
}
