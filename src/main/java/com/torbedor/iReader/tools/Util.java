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

    /**
     * Shared by every caller of inQuickClick: a tap on one view blocks a tap on any other within
     * the interval.
     */
    private static long sLastClickTime;

    public static int dipToPixel(Context context, float dip) {
        // Adding 0.5 rounds to the nearest pixel: 1.5 dp at density 3 gives 4.5 + 0.5, so 5. The
        // cast truncates toward zero, so negative values do not round the same way.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel(Resources res, float dip) {
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel2(Context context, float dip) {
        // applyDimension's result is truncated: 1.5 dp at density 3 gives 4 here, where dipToPixel
        // gives 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public static int spToPixel(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so sp sizes grow with it.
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
        // The first call always passes, because the stored time starts at 0. With abs, a clock
        // moved back by less than the interval also counts as quick.
        if (Math.abs(now - sLastClickTime) < interval) {
            return true;
        }
        // Only a call that passes resets the time. With 500 ms, taps at 0, 400 and 800 ms pass,
        // block, then pass.
        sLastClickTime = now;
        return false;
    }

    public static boolean inQuickClick() {
        return inQuickClick(500L);
    }

    /** "k1=v1&k2=v2" with the keys in sorted order; a null value counts as empty. */
    public static String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys case-sensitively ("B" before "a"), and a null key throws. Keys and
        // values go in without URL encoding.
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
        // getIdentifier gives 0 when the system has no such dimension.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The height of the navigation bar under the activity's window: the screen's real height less its usable height. */
    public static int getBottomStatusHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        // getRealSize includes the system bars and getSize does not. With the navigation bar at
        // the side in landscape, this gives 0.
        display.getRealSize(real);
        display.getSize(usable);
        return Math.max(0, real.y - usable.y);
    }

    private static Boolean sMIUI;
    private static Boolean sFlyme;

    public static boolean isMIUI() {
        // Worked out once per process, since the build values do not change while it runs.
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
            // getDeclaredField sees only fields declared by cls itself, private ones included,
            // never inherited ones.
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** The field of that name in cls or its superclasses, made accessible; null when there is none. */
    public static Field getFieldInClass(Class<?> cls, String name) {
        // Walks up to Object, so a field in a subclass hides a superclass field of the same name.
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
        // Only obj's own class is searched, so an inherited field gives false.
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
            // A value of the wrong type, or null for a primitive field, makes set throw, and the
            // result is false.
            f.set(obj, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String urlEncode(String text) {
        try {
            // null encodes as "". Spaces become "+", not "%20".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The avatar as the app shows it: an empty value stays empty, an address is kept as it is. */
    public static String convertAvatar(String avatar) {
        // Only trims the value; null becomes "".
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
        // Strips the pointer index: a second finger's ACTION_POINTER_DOWN arrives as 5 instead of
        // 261.
        return event.getActionMasked();
    }

    /** dp to pixels, unrounded. */
    public static float dipToPixel4(float dip) {
        return dip * com.torbedor.iReader.app.APP.getResources().getDisplayMetrics().density;
    }

    // ---- the bookshelf ----

    public static boolean isNull(java.util.Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** Shows a placeholder in the cover view, then the image of the cover's address once it is loaded. */
    public static void setCover(final android.widget.ImageView view, String url) {
        // The placeholder is set first, so a reused view never shows its previous cover while
        // loading.
        view.setImageResource(com.vellelor.iReader.shiguang.R.drawable.book_cover_default);
        if (url == null || url.trim().isEmpty()) {
            view.setTag(null);
            return;
        }
        // The tag records which address the view wants now. A late response for an older address
        // is dropped below.
        view.setTag(url);
        final String key = url;
        // The cover file is named by the address's MD5, so one address always maps to one file.
        String file = com.torbedor.iReader.app.PATH.getCoverDir() + MD5.getMD5(url);
        com.torbedor.iReader.cache.VolleyLoader.getInstance().get(url, file, new com.torbedor.iReader.cache.ImageListener() {
            // On error, the placeholder stays.
            @Override
            public void onErrorResponse(com.torbedor.iReader.cache.base.ErrorVolley error) {
            }

            @Override
            public void onResponse(com.torbedor.iReader.cache.ImageContainer response, boolean isImmediate) {
                if (key.equals(view.getTag()) && response.mBitmap != null) {
                    view.setImageBitmap(response.mBitmap);
                }
            }
        });
    }

    /** A rounded rectangle filled with fillColor and outlined strokeWidth wide in strokeColor. */
    public static android.graphics.drawable.GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, int radius, int fillColor) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    // ---- the bookshelf ----

    /** Today's reading time in seconds, as the reader records it under today's date. */
    public static long getTodayReadingTime() {
        // The key is the prefix plus today's yyyyMMdd in the phone's time zone, and 0 when nothing
        // was recorded.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        return com.torbedor.iReader.DB.SPHelper.getInstance().getLong(KEY_READ_TIME_PREFIX + today, 0);
    }

    /**
     * Writers of the reading time must use this prefix with the same yyyyMMdd date form.
     */
    public static final String KEY_READ_TIME_PREFIX = "read_time_";

    /** Lets the field take at most max characters. */
    public static void limitInputLength(android.widget.EditText edit, int max) {
        // Replaces any filters the field already had.
        edit.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(max)});
    }

    /** A file size for people: "512B", "3.4K", "1.2M", "1.0G". */
    public static String getFileSizeFormatStr(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"K", "M", "G"};
        // 1536 gives "1.5K". 1048575 stays under 1024 K and prints "1024.0K". Sizes beyond G stay
        // in G: 2048 G prints "2048.0G".
        double v = size / 1024.0;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(java.util.Locale.US, "%.1f%s", v, units[u]);
    }

    // The reader's unit conversions.

    /** Inches to pixels at the screen's density. */
    public static int inToPixel(Context context, float inches) {
        // xdpi is the screen's physical density across its width.
        return (int) (inches * context.getResources().getDisplayMetrics().xdpi + 0.5f);
    }

    /** Switches the reader's eye protection (a warm filter over the page). */
    public static void changeProtectEyesMIUILocal(boolean protect) {
        com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().changeProtectEyes(protect);
        // Only the current activity's window is redrawn at once, and none when there is no current
        // activity.
        android.app.Activity activity = APP.getCurrActivity();
        if (activity != null) {
            activity.getWindow().getDecorView().invalidate();
        }
    }

    // The reader's small helpers.

    /** Today as yyyyMMdd. */
    public static int getCurrDate() {
        // A yyyyMMdd date in the phone's time zone fits in an int.
        return Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date()));
    }

    public static boolean isToday(int date) {
        return date == getCurrDate();
    }

    /** A count as the lists show it: 12000 as "1.2万". */
    public static String getFormatNum(int n) {
        // Below 10000 the number prints as it is. 99999 gives "10.0万".
        return n < 10000 ? String.valueOf(n) : String.format(java.util.Locale.US, "%.1f万", n / 10000f);
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(android.os.Build.BRAND);
    }

    /** Whether the storage can't be written (and says so); false when it can. */
    public static boolean toastSdcard() {
        boolean ok = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
                || com.torbedor.iReader.app.APP.getAppContext().getFilesDir().canWrite();
        if (!ok) {
            com.torbedor.iReader.app.APP.showToast("存储不可用");
        }
        return !ok;
    }

    /** Whether the app's folder can be written, for an error report. */
    public static String testWriteFile() {
        java.io.File f = new java.io.File(com.torbedor.iReader.app.APP.getAppContext().getFilesDir(), ".write_test");
        try {
            // The test file is deleted in finally, whether or not it was made.
            new java.io.FileOutputStream(f).close();
            return "write ok";
        } catch (java.io.IOException e) {
            return "write fail: " + e.getMessage();
        } finally {
            f.delete();
        }
    }

    /** The accessibility description of a view (its state for tests and readers of the screen). */
    public static void setContentDesc(android.view.View view, String desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    /** A method of a class by its name and parameters, made accessible; null when there is none. */
    public static java.lang.reflect.Method getMethod(Class<?> cls, String name, Class<?>... params) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly, and a subclass's method hides the parent's
                // method of the same signature.
                java.lang.reflect.Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // the superclass
            }
        }
        return null;
    }

    /** The dialog body's side margins so that it sits in the middle of an alert. */
    public static void applyAlertDialogCenterMargin(android.view.ViewGroup view) {
        // 20 dp on the left and right, with the top and bottom padding kept.
        int m = dipToPixel2(com.torbedor.iReader.app.APP.getAppContext(), 20);
        view.setPadding(m, view.getPaddingTop(), m, view.getPaddingBottom());
    }

    /** A colour "#rrggbb" with an alpha "aa" put in front. */
    public static String colorChangeAlpha(String color, String alpha) {
        // An 8-digit "#aarrggbb" colour drops its own alpha first: "#80112233" with "ff" gives
        // "#ff112233".
        String rgb = color.startsWith("#") ? color.substring(1) : color;
        if (rgb.length() == 8) {
            rgb = rgb.substring(2);
        }
        return "#" + alpha + rgb;
    }

    public static String getDateStr(java.util.Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(date);
    }

    public static long getServerTime() {
        return getServerTimeOrPhoneTime();
    }

    /** An address with a parameter added. */
    public static String pinUrlParam(String url, String param) {
        // param is added as it is, without encoding: "a?b=1" with "c=2" gives "a?b=1&c=2".
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    /** DES of the bytes with an 8-character key (the experience sync's records). */
    public static byte[] desEncrypt(byte[] data, String key) throws Exception {
        return CipherUtil.encryptBytes(data, key);
    }

    public static byte[] desDecrypt(byte[] data, String key) throws Exception {
        // Uses the same key rule as CipherUtil: the first 8 bytes of the key's UTF-8 form.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance("DES")
                .generateSecret(new javax.crypto.spec.DESKeySpec(key.getBytes("UTF-8"))));
        return cipher.doFinal(data);
    }

    // The editor and the book lists.
    /** The value of a field of obj's class or its superclasses; null when there is none. */
    public static Object getField(Object obj, String name) throws IllegalAccessException {
        Field f = obj == null ? null : getFieldInClass(obj.getClass(), name);
        // Gives null both for a missing field and for a field whose value is null.
        return f == null ? null : f.get(obj);
    }

    // The reader's unit conversions.

    private static long sLastFilterTime;

    /** True for a tap within interval ms of the last one let through. */
    public static boolean doubleClickFilter(int interval) {
        // Has a time of its own, separate from inQuickClick's, so the two guards never block each
        // other.
        long now = System.currentTimeMillis();
        if (Math.abs(now - sLastFilterTime) < interval) {
            return true;
        }
        sLastFilterTime = now;
        return false;
    }

    // ---- the cloud shelf ----

    /** Gives the edit text's cursor a colour of its own, two pixels wide. */
    public static void setCursorColor(android.widget.EditText editText, int color) {
        // setTextCursorDrawable exists from API 29. Older systems keep the theme's cursor.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.GradientDrawable cursor = new android.graphics.drawable.GradientDrawable();
            cursor.setColor(color);
            // The cursor is 2 px wide and as tall as the text size in pixels.
            cursor.setSize(2, (int) editText.getTextSize());
            editText.setTextCursorDrawable(cursor);
        }
    }

    // ---- the reader's dates ----

    /** True when the two times fall on the same day. */
    public static boolean compareToday(long time, long now) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        // Compares the formatted days in the phone's time zone.
        return f.format(new java.util.Date(time)).equals(f.format(new java.util.Date(now)));
    }

    public static String getyyyy_MM_dd(long time) {
        return getDateStr(new java.util.Date(time));
    }

    public static String getHH_mm(long time) {
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(time));
    }

    // ---- the reader's ideas ----

    /** The items of more that have is without, in their order: a next page's new items. */
    public static <T> java.util.ArrayList<T> getDifferent(java.util.ArrayList<T> have, java.util.ArrayList<T> more) {
        java.util.ArrayList<T> list = new java.util.ArrayList<>();
        // contains uses equals, so T needs a matching equals. It costs have × more comparisons.
        // Duplicates within more are all kept.
        for (T item : more) {
            if (!have.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }

    // ---- fees, serialized books, online, ads ----

    /** The text of the file at path (UTF-8), null when it can't be read. */
    public static String readString(String path) {
        return FILE.read(path);
    }

    /** The distance from a to b, in whole pixels. */
    public static int calculateA2B(android.graphics.Point a, android.graphics.Point b) {
        // Truncated, not rounded: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.hypot(b.x - a.x, b.y - a.y);
    }
}
