package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.GlobalObserver;

/**
 * The app-wide display settings: the night mode (the app's, followed through GlobalObserver), the
 * day theme that leaving the night mode returns to, and the reader skin.
 */
public class GeneralConfig implements GlobalObserver.NightChangeObserver {
    private static final String KEY_NIGHT = "general_enable_night";
    private static final String KEY_STYLE_REC = "general_read_style_rec";
    private static final String KEY_SKIN = "general_reader_skin";

    public boolean mEnableNight;
    /** The day theme in use before the night mode was switched on. */
    public String mReadStyleRec;
    public String mReaderSkin;

    /**
     * The saved flag is pushed to GlobalObserver before this object registers. That way no
     * notification that setNight sends reaches this half-built object.
     */
    GeneralConfig() {
        SPHelper sp = SPHelper.getInstance();
        mEnableNight = sp.getBoolean(KEY_NIGHT, false);
        mReadStyleRec = sp.getString(KEY_STYLE_REC, Config_Read.DEFAULT_THEME);
        mReaderSkin = sp.getString(KEY_SKIN, "");
        GlobalObserver.getInstance().setNight(mEnableNight);
        GlobalObserver.getInstance().registerNightChangeObserver(this);
    }

    /**
     * mEnableNight is set before setNight. If onNightChanged then runs with the same value, it
     * finds no change and does not write again.
     */
    public void changeNight(boolean night) {
        mEnableNight = night;
        SPHelper.getInstance().setBoolean(KEY_NIGHT, night);
        GlobalObserver.getInstance().setNight(night);
    }

    public void changeReadStyleRec(String theme) {
        mReadStyleRec = theme;
        SPHelper.getInstance().setString(KEY_STYLE_REC, theme);
    }

    public void changeReaderSkinTo(String skin) {
        mReaderSkin = skin;
        SPHelper.getInstance().setString(KEY_SKIN, skin);
    }

    @Override
    public void onNightChanged() {
        boolean night = GlobalObserver.getInstance().isNight();
        if (night != mEnableNight) {
            mEnableNight = night;
            SPHelper.getInstance().setBoolean(KEY_NIGHT, night);
        }
    }
}
