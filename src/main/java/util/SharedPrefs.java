/*
 * Thin static wrappers over named SharedPreferences files opened in private mode. Reads return the
 * stored value or a default. Writes commit synchronously and return whether the commit succeeded.
 * Each put first clears the named file, so a file holds only the key written last.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 操作封装
 */
public class SharedPrefs {

    public static String getString(final Context context, final String XMLName, final String key) {
        // The "_default_" sentinel lets callers tell a missing key from a stored empty string.
        return getString(context, XMLName, key, "_default_");
    }

    public static String getString(final Context context, final String XMLName, final String key, final String defaultValue) {
        SharedPreferences mysharedPreferences = context.getSharedPreferences(XMLName, Context.MODE_PRIVATE);
        return mysharedPreferences.getString(key, defaultValue);
    }

    public static long getLong(final Context context, final String XMLName, final String key) {
        // A missing key and a stored 0 both read as 0L.
        return getLong(context, XMLName, key, 0L);
    }

    public static long getLong(final Context context, final String XMLName, final String key, final long defaultValue) {
        SharedPreferences mysharedPreferences = context.getSharedPreferences(XMLName, Context.MODE_PRIVATE);
        return mysharedPreferences.getLong(key, defaultValue);
    }

    public static boolean putLong(final Context context, final String XMLName, final String key, final long value) {
        SharedPreferences mysharPreferences = context.getSharedPreferences(XMLName, Context.MODE_PRIVATE);
        SharedPreferences.Editor myeditor = mysharPreferences.edit();
        // Android applies clear before the editor's puts, whatever the call order. So
        // putLong(ctx,"f","a",1) followed by putLong(ctx,"f","b",2) leaves only b=2 in "f".
        myeditor.clear();
        myeditor.putLong(key, value);
        // commit writes to disk before returning and returns false if the write fails.
        return myeditor.commit();
    }

    public static boolean putString(final Context context, final String XMLName, final String Key, final String value) {
        SharedPreferences mysharPreferences = context.getSharedPreferences(XMLName, Context.MODE_PRIVATE);
        SharedPreferences.Editor myeditor = mysharPreferences.edit();
        // As in putLong, this wipes every other key in the same file.
        myeditor.clear();
        myeditor.putString(Key, value);
        return myeditor.commit();
    }
}
