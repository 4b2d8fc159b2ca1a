package com.torbedor.iReader.app;

/** The system bars' colours as the app found them. */
public class SystemBarUtil {

    private static int sDefaultNavigationBarColor;
    private static boolean sHasDefault;

    /** Records the navigation bar's default colour (the first screen reports it once it has focus). */
    public static void setDefaultNavigationBarColor(int color) {
        sDefaultNavigationBarColor = color;
        sHasDefault = true;
    }

    /** The recorded default colour, or fallback when none was recorded. */
    public static int getDefaultNavigationBarColor(int fallback) {
        return sHasDefault ? sDefaultNavigationBarColor : fallback;
    }
}
