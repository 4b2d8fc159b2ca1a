package config;

/**
 * SDK 配置
 */
public final class SdkConfig {
    /**
     * Package identifier kept as a constant so other code can refer to it without repeating the
     * literal.
     */
    public static final String PACKAGE_NAME = "com.reyun.tracking";
    public static final String LOG_MODE = "debug";
    public static final String EMPTY = "";
    // 版本号，和versionName不一样。
    public static final int VERSION_CODE = 1;
    // SDK版本
    public static final String VERSION_NAME = "1.4.0";
    /**
     * 是否为debug模式
     */
    public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");
    /**
     * Where events and package info are sent: settings, which runs and tests point at their receiver.
     */
    public static String eventsUrl = "https://log.events.example/";
    public static String statsUrl = "https://log.stats.example/receive/pkginfo";
}
