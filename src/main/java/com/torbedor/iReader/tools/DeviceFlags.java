package com.torbedor.iReader.tools;

/**
 * What the reader keeps clear of on a screen with a cutout: the extra page padding and the insets on
 * the top and the sides, in pixels. A screen without a cutout, as here, has none.
 */
public class DeviceFlags {
    public static boolean useExtraPadding = false;
    public static int extraPadding = 0;
    public static int topInset = 0;
    private static final int[] sHorizontalInsets = {0, 0};

    public static boolean isTopInsetEnabled() {
        return topInset > 0;
    }

    /** Left and right insets. */
    public static int[] getHorizontalInsets() {
        // Returns the shared array itself, so a caller that writes into it changes what every
        // later caller of this or getScreenInsets sees.
        return sHorizontalInsets;
    }

    public static int[] getScreenInsets() {
        return sHorizontalInsets;
    }
}
