package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

/**
 * The debug configuration (DgConfigFragment): the server environment, its custom host, the channel,
 * the inner version and the topic mode. A non-empty custom host is the base that URL puts in front
 * of the server's paths; runs and tests point it at this machine.
 */
public class AppDgConfig {
    public static boolean debugEnabled;
    /** 1 grey (test), 2 simulate, 3 formal. */
    public static int urlType = 3;
    /** 1 debug, 3 formal. */
    public static int topicMode = 3;
    public static String customHost = "";
    /** The server's public key (Base64 X.509), which reads its session tokens and encrypts what only it reads. */
    public static String publicKey = com.torbedor.iReader.account.Account.PUBLIC_KEY;
    public static String simulateChannel = "";
    public static String channel = "";
    public static String innerVersion = "";

    static {
        // This runs once, when the class is first used, so the fields hold the saved values before
        // anyone reads them.
        load();
    }

    /** Reads the saved configuration (SPHelper); fields not saved keep their defaults. */
    public static void load() {
        // On a failure the error is logged. Fields read before the failure keep their saved values
        // and the rest keep their defaults.
        try {
            SPHelper sp = SPHelper.getInstance();
            debugEnabled = sp.getBoolean("dg_debugEnabled", debugEnabled);
            urlType = sp.getInt("dg_urlType", urlType);
            topicMode = sp.getInt("dg_topicMode", topicMode);
            customHost = sp.getString("dg_customHost", customHost);
            simulateChannel = sp.getString("dg_simulateChannel", simulateChannel);
            channel = sp.getString("dg_channel", channel);
            innerVersion = sp.getString("dg_innerVersion", innerVersion);
        } catch (RuntimeException e) {
            LOG.E("AppDgConfig", "load", e);
        }
    }

    /**
     * Writes every field under the keys that load reads, defaults included. publicKey is neither
     * saved nor loaded.
     */
    public static void save() {
        SPHelper sp = SPHelper.getInstance();
        sp.setBoolean("dg_debugEnabled", debugEnabled);
        sp.setInt("dg_urlType", urlType);
        sp.setInt("dg_topicMode", topicMode);
        sp.setString("dg_customHost", customHost);
        sp.setString("dg_simulateChannel", simulateChannel);
        sp.setString("dg_channel", channel);
        sp.setString("dg_innerVersion", innerVersion);
    }
}
