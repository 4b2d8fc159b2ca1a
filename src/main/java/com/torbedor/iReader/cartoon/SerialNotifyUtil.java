package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.SPHelper;

/** Whether a serial's update reminder is on, by the book's id, as the server last answered. */
public class SerialNotifyUtil {
    private static final String KEY = "serial_update_notify_";

    public static void saveState(String bookId, boolean on) {
        // One flag per book, keyed by the prefix plus bookId; each call replaces the last value.
        SPHelper.getInstance().setBoolean(KEY + bookId, on);
    }
}
