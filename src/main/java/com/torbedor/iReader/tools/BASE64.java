package com.torbedor.iReader.tools;

import java.util.Base64;

/** Base64 text of bytes, without line breaks. */
public class BASE64 {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** The bytes, or null when the text is not Base64. Line breaks are ignored. */
    public static byte[] decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
