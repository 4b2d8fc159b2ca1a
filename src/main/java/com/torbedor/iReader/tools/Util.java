package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

/**
 * Screen units, transitions and quick-click guard.
 */
public class Util {

    private static long sLastClickTime;

    public static int dipToPixel(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel(Resources res, float dip) {
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel2(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public static int spToPixel(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return spToPixel(context, sp);
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * True when called again within the given time of the last call that was let through.
     */
    public static boolean inQuickClick(long interval) {
        long now = System.currentTimeMillis();
        if (Math.abs(now - sLastClickTime) < interval) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    public static boolean inQuickClick() {
        return inQuickClick(500L);
    }
}
