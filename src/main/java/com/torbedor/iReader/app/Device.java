package com.torbedor.iReader.app;

/** The app's channel and version, as requests report them. */
public class Device {
    public static String CHANNEL_ID = "100001";
    public static String APP_UPDATE_VERSION = "1.0";
}
