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
        // Until a colour is recorded, the caller's fallback is used. A separate flag is kept
        // because any int, 0 included, is a valid colour.
        return sHasDefault ? sDefaultNavigationBarColor : fallback;
    }

    // The reader's full-screen pages.

    private static final int IMMERSIVE_FLAGS = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Hides the navigation bar until the user swipes it in. */
    public static void closeNavigationBar(android.app.Activity activity) {
        if (activity != null) {
            android.view.View decor = activity.getWindow().getDecorView();
            // The flags are ORed into the current ones, so flags already set stay.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
        }
    }

    public static void openNavigationBar(android.app.Activity activity) {
        if (activity != null) {
            android.view.View decor = activity.getWindow().getDecorView();
            // Only these two flags are cleared; the rest stay as they are.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~IMMERSIVE_FLAGS);
        }
    }

    /** The status bar shows over the page again (not full screen). */
    public static void setSystemBarNoFull(android.app.Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** A tint behind the status bar of a full-screen activity, shown while a menu is (enabled). */
    public static com.torbedor.iReader.app.ui.SystemBarTintManager getSystemBar(android.app.Activity activity, boolean dark) {
        // Both tints are opaque (alpha FF); the darker one is used when dark is set.
        return new com.torbedor.iReader.app.ui.SystemBarTintManager(activity, dark ? 0xFF1E1E1E : 0xFFF5F5F5,
                com.torbedor.iReader.tools.Util.getStatusBarHeight());
    }

    public static void setSystemBarEnabled(com.torbedor.iReader.app.ui.SystemBarTintManager manager, boolean enabled) {
        if (manager != null) {
            manager.setStatusBarTintEnabled(enabled);
        }
    }
}
