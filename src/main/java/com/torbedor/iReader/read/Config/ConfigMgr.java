package com.torbedor.iReader.read.Config;

import java.util.LinkedHashMap;

/** The reader's settings, loaded from the app's preferences on first use. */
public class ConfigMgr {
    private static ConfigMgr sInstance;

    private Config_Read mReadConfig;

    public static synchronized ConfigMgr getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigMgr();
        }
        return sInstance;
    }

    public synchronized Config_Read getReadConfig() {
        if (mReadConfig == null) {
            mReadConfig = new Config_Read();
        }
        return mReadConfig;
    }

    // The lists of themes, styles and layouts that the reader's windows offer, and the app-wide settings.

    /** Set while a book is being opened from the backed-up database, so the reader doesn't check it again. */
    public boolean mBakDBBookOpening;

    private GeneralConfig mGeneralConfig;
    private UserStoreConfig mUserStoreConfig;
    private LinkedHashMap<String, ReadStyleSummary> mThemes;
    private LinkedHashMap<String, ReadStyleSummary> mStyles;
    private LinkedHashMap<String, ReadStyleSummary> mLayouts;

    public synchronized GeneralConfig getGeneralConfig() {
        if (mGeneralConfig == null) {
            mGeneralConfig = new GeneralConfig();
        }
        return mGeneralConfig;
    }

    public synchronized UserStoreConfig getConfig_UserStore() {
        if (mUserStoreConfig == null) {
            mUserStoreConfig = new UserStoreConfig();
        }
        return mUserStoreConfig;
    }

    /** Fills the lists once; the settings themselves are read by getReadConfig. */
    public synchronized void load() {
        if (mThemes != null) {
            return;
        }
        mThemes = new LinkedHashMap<>();
        for (Object[] t : Config_Read.THEMES) {
            mThemes.put((String) t[0], new ReadStyleSummary((String) t[0], (String) t[1]));
        }
        String[] titles = {"紧凑", "标准", "宽松"};
        mStyles = new LinkedHashMap<>();
        mLayouts = new LinkedHashMap<>();
        for (int i = 0; i < ReadStyle.NAMES.length; i++) {
            mStyles.put(ReadStyle.NAMES[i], new ReadStyleSummary(ReadStyle.NAMES[i], titles[i]));
            mLayouts.put(ReadStyle.NAMES[i], new ReadStyleSummary(ReadStyle.NAMES[i], titles[i]));
        }
        mStyles.put(ReadStyle.USER, new ReadStyleSummary(ReadStyle.USER, "自定义"));
        mLayouts.put(ReadStyle.USER, new ReadStyleSummary(ReadStyle.USER, "自定义"));
    }

    public LinkedHashMap<String, ReadStyleSummary> getThemes() {
        load();
        return mThemes;
    }

    public LinkedHashMap<String, ReadStyleSummary> getStyles() {
        load();
        return mStyles;
    }

    public LinkedHashMap<String, ReadStyleSummary> getLayouts() {
        load();
        return mLayouts;
    }
}
