package theme;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The system bars of a screen in the app's theme. systemBarLevel says what the system allows:
 * 0 nothing, 2 a coloured status bar that content may draw under (API 21), 3 dark status icons
 * on a light bar as well (API 23).
 */
public class ThemeHelper {

    /**
     * Static and set by apply; before the first apply it reads 0, so hasStatusBarCover is false.
     */
    public static int systemBarLevel = 0;

    /** Applies the theme's bars to activity; translucent lets the content draw under a clear status bar. */
    public static void apply(Activity activity, boolean translucent) {
        // Recomputed on every call from the device's API level, whatever the activity.
        if (Build.VERSION.SDK_INT >= 23) {
            systemBarLevel = 3;
        } else if (Build.VERSION.SDK_INT >= 21) {
            systemBarLevel = 2;
        } else {
            systemBarLevel = 0;
        }
        // The level is set even without an activity, so the helpers below still answer.
        if (activity == null || systemBarLevel < 2) {
            return;
        }
        Window window = activity.getWindow();
        // The window must draw its system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // Starts from the current flags, so flags set elsewhere are kept; nothing is cleared here.
        int flags = decor.getSystemUiVisibility();
        if (translucent) {
            window.setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_STABLE keeps the insets the same whether or not the bars show, so content
            // doesn't jump.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (systemBarLevel >= 3) {
            // Dark icons are asked for on every level 3 screen, translucent or not.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Whether a screen that draws under the status bar needs a cover behind the bar's icons (light icons can't be darkened). */
    public static boolean hasStatusBarCover() {
        // Level 3 darkens the icons instead, and level 0 never draws under the bar.
        return systemBarLevel == 2;
    }

    /** The cover's colour: dark enough for the bar's light icons. */
    public static int getStatusBarCoverColor() {
        // Alpha 0x33 is 51 of 255, about 20% black.
        return 0x33000000;
    }

    // The book-list detail.
    /** The status bar's colour: the theme's title bar colour. */
    public static int getStatusBarColor() {
        // Read from the theme on each call, so a theme change shows on the next call.
        return com.torbedor.iReader.theme.loader.ThemeManager.getInstance().getColor(com.vellelor.iReader.shiguang.R.color.color_common_theme_background);
    }

    /** Whether the system can draw the status bar's text dark (Android 6 and later). */
    public static boolean supportsFontStatusColor() {
        // Same test as level 3, but it answers before apply has run.
        return android.os.Build.VERSION.SDK_INT >= 23;
    }
}
