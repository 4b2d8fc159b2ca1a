package com.torbedor.iReader.tools;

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

    /** Milliseconds: the server's clock when one is known, else the phone's. */
    public static long getServerTimeOrPhoneTime() {
        return System.currentTimeMillis();
    }
}
