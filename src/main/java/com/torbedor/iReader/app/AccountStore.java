/*
 * Keeps one login token per integer slot in the private preferences file account_store, under the
 * key token_ plus the slot, so slots 0 and 1 use token_0 and token_1.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;

/** A second home for the login token, by slot, beside the main preferences. */
public class AccountStore {
    private static SharedPreferences sp() {
        return APP.getAppContext().getSharedPreferences("account_store", Context.MODE_PRIVATE);
    }

    public static void saveToken(int slot, String token) {
        sp().edit().putString("token_" + slot, token).apply();
    }

    public static String loadToken(int slot) {
        // A slot never saved reads as the empty string.
        return sp().getString("token_" + slot, "");
    }

    public static boolean hasToken(int slot) {
        return sp().getString("token_" + slot, "").length() > 0;
    }

    public static void clearToken(int slot) {
        sp().edit().remove("token_" + slot).apply();
    }
}
