package com.torbedor.iReader.read.Config;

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

    private GeneralConfig mGeneralConfig;

    public synchronized GeneralConfig getGeneralConfig() {
        if (mGeneralConfig == null) {
            mGeneralConfig = new GeneralConfig();
        }
        return mGeneralConfig;
    }
}
