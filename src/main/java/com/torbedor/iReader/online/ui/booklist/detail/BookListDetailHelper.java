package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;

/** The book lists' helpers: the recommended books the user tapped (the latest first, at most MAX), dates and quick taps. */
public class BookListDetailHelper {
    public static final String KEY_RECOMMEND_CLICKS = "recommend_click_ids";
    private static final int MAX = 20;

    /**
     * Moves bookId to the front, drops its older copy, and keeps at most MAX ids. With "a,b,c"
     * stored, recording "b" saves "b,a,c".
     */
    public static void recordRecommendClick(String bookId) {
        String old = SPHelper.getInstance().getString(KEY_RECOMMEND_CLICKS, "");
        StringBuilder sb = new StringBuilder(bookId);
        int n = 1;
        for (String id : old.split(",")) {
            if (id.length() > 0 && !id.equals(bookId) && n++ < MAX) {
                sb.append(',').append(id);
            }
        }
        SPHelper.getInstance().setString(KEY_RECOMMEND_CLICKS, sb.toString());
    }

    /** The server's time ("yyyy-MM-dd HH:mm:ss") as its date. */
    public static String formatTime(String time) {
        // Null, or anything shorter than ten characters, is returned as it is.
        return time != null && time.length() >= 10 ? time.substring(0, 10) : time;
    }

    /** A second tap within half a second. */
    public static boolean isQuickClick() {
        return Util.inQuickClick();
    }
}
