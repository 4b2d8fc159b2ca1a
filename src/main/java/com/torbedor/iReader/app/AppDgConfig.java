package com.torbedor.iReader.app;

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
    public static String simulateChannel = "";
    public static String channel = "";
    public static String innerVersion = "";
}
