package com.torbedor.iReader.ui.presenter;

import android.util.SparseArray;

import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

/**
 * The debug configuration screen's state: the environment chosen on the screen (urlType) and the
 * saved values, which saveConfig writes to AppDgConfig and keeps.
 */
public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    /**
     * Keys are urlType values 1 to 3; resetConfig's 3 is the formal environment.
     */
    public final SparseArray<String> urlTypeNames = new SparseArray<>();
    /**
     * Changed by the screen, and written to AppDgConfig only by saveConfig.
     */
    public int urlType;
    public String phpBase;
    public String channel;
    public String innerVersion;
    public String simulateChannel;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
        urlTypeNames.put(1, "灰度环境");
        urlTypeNames.put(2, "仿真环境");
        urlTypeNames.put(3, "正式环境");
        urlType = AppDgConfig.urlType;
        phpBase = AppDgConfig.customHost;
        channel = AppDgConfig.channel;
        innerVersion = AppDgConfig.innerVersion;
        simulateChannel = AppDgConfig.simulateChannel;
    }

    /**
     * Saves the chosen environment and topic mode, and each field given non-empty (an empty
     * field, which the screen shows unfilled, keeps the saved value; resetConfig clears them).
     */
    public void saveConfig(String simulateChannel, String channel, String innerVersion, String customHost) {
        AppDgConfig.urlType = urlType;
        AppDgConfig.simulateChannel = keep(simulateChannel, AppDgConfig.simulateChannel);
        AppDgConfig.channel = keep(channel, AppDgConfig.channel);
        AppDgConfig.innerVersion = keep(innerVersion, AppDgConfig.innerVersion);
        AppDgConfig.customHost = keep(customHost, AppDgConfig.customHost);
        AppDgConfig.save();
    }

    /**
     * Null and blank count as empty and keep the saved value. Anything else is saved trimmed: "
     * abc " saves "abc", "  " keeps the old value.
     */
    private static String keep(String value, String saved) {
        value = value == null ? "" : value.trim();
        return value.isEmpty() ? saved : value;
    }

    /** Back to the formal environment with nothing overridden. */
    public void resetConfig() {
        AppDgConfig.urlType = 3;
        AppDgConfig.topicMode = 3;
        AppDgConfig.customHost = "";
        AppDgConfig.simulateChannel = "";
        AppDgConfig.channel = "";
        AppDgConfig.innerVersion = "";
        AppDgConfig.save();
    }
}
