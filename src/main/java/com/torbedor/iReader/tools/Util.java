package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import com.torbedor.iReader.app.APP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/** Screen units, transitions, the quick-click guard, and request parameter helpers. */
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


    /** "k1=v1&k2=v2" with the keys in sorted order; a null value counts as empty. */
    public static String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /** Milliseconds now, by the phone's clock (no server clock is kept here). */
    public static long getServerTimeOrPhoneTime() {
        return System.currentTimeMillis();
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The avatar as the app shows it: an empty value stays empty, an address is kept as it is. */
    public static String convertAvatar(String avatar) {
        return avatar == null ? "" : avatar.trim();
    }
}
