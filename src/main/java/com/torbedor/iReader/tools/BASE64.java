/*
 * Encodes with NO_WRAP, giving one line with no line breaks. Decodes with DEFAULT, which also
 * accepts line breaks.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

public class BASE64 {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Null when the text is not Base64. */
    public static byte[] decode(String text) {
        try {
            // Android's decoder signals bad input with IllegalArgumentException.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
