package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/** The app-wide display settings: the reader skin. Each change is kept in the app's preferences. */
public class GeneralConfig {
    private static final String KEY_SKIN = "general_reader_skin";

    public String mReaderSkin;

    GeneralConfig() {
        mReaderSkin = SPHelper.getInstance().getString(KEY_SKIN, "");
    }

    public void changeReaderSkinTo(String skin) {
        mReaderSkin = skin;
        SPHelper.getInstance().setString(KEY_SKIN, skin);
    }
}
