/*
 * Stand-in for the UTDID device-id SDK (com.ta.utdid2, not served by Maven Central): one random
 * 24-character id per installation, kept in the app's preferences.
 */
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class UTDevice {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static synchronized String getUtdid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
        String id = sp.getString("utdid", null);
        if (id == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder(24);
            for (int i = 0; i < 24; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            id = sb.toString();
            sp.edit().putString("utdid", id).apply();
        }
        return id;
    }
}
