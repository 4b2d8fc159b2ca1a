package com.torbedor.iReader.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class Util {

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
