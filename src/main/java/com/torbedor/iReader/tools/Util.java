package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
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

    /** The status bar's height in pixels (the system's dimension), 0 when unknown. */
    public static int getStatusBarHeight() {
        Resources res = APP.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The height of the navigation bar under the activity's window: the screen's real height less its usable height. */
    public static int getBottomStatusHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return Math.max(0, real.y - usable.y);
    }

    private static Boolean sMIUI;
    private static Boolean sFlyme;

    public static boolean isMIUI() {
        if (sMIUI == null) {
            sMIUI = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return sMIUI;
    }

    public static boolean isFlyme() {
        if (sFlyme == null) {
            sFlyme = Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
        }
        return sFlyme;
    }

    /** The field of that name declared by obj's own class, or null. */
    private static Field declaredField(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** The field of that name in cls or its superclasses, made accessible; null when there is none. */
    public static Field getFieldInClass(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            Field f = declaredField(c, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Sets a field declared by obj's class; false when it has none of that name. */
    public static boolean setField(Object obj, String name, Object value) {
        return obj != null && set(declaredField(obj.getClass(), name), obj, value);
    }

    /** Sets a field of obj's class or its superclasses; false when none has that name. */
    public static boolean setFieldAllClass(Object obj, String name, Object value) {
        return obj != null && set(getFieldInClass(obj.getClass(), name), obj, value);
    }

    private static boolean set(Field f, Object obj, Object value) {
        if (f == null) {
            return false;
        }
        try {
            f.set(obj, value);
            return true;
        } catch (Exception e) {
            return false;
        }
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

    public static void clickEvent(EventMapData data) {
        BEvent.clickEvent(data.toMap(), true, null);
    }

    public static void showEvent(EventMapData data) {
        BEvent.showEvent(data.toMap(), true, null);
    }

    /** The key code as the layout engine (JNI.runtime.LayoutCore) takes it: Android's own. */
    public static int getJNIKeyEventCode(KeyEvent event) {
        return event.getKeyCode();
    }

    /** The key action as the layout engine takes it: KeyEvent.ACTION_DOWN or ACTION_UP. */
    public static int getJNIKeyEventAction(KeyEvent event) {
        return event.getAction();
    }

    /** The touch action as the layout engine takes it: the MotionEvent action without the pointer index. */
    public static int getJNIMotionEventAction(MotionEvent event) {
        return event.getActionMasked();
    }

    // ---- the cloud shelf (issue 16) ----

    /** Gives the edit text's cursor a colour of its own, two pixels wide. */
    public static void setCursorColor(android.widget.EditText editText, int color) {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.GradientDrawable cursor = new android.graphics.drawable.GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(2, (int) editText.getTextSize());
            editText.setTextCursorDrawable(cursor);
        }
    }
}
