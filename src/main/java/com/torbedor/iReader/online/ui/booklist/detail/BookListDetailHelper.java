package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.tools.Util;

public class BookListDetailHelper {

    /** The server's time ("yyyy-MM-dd HH:mm:ss") as its date. */
    public static String formatTime(String time) {
        return time != null && time.length() >= 10 ? time.substring(0, 10) : time;
    }

    /** A second tap within half a second. */
    public static boolean isQuickClick() {
        return Util.inQuickClick();
    }
}
