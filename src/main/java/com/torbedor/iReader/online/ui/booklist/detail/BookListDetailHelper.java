package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.DB.SPHelper;

/** Remembers the recommended books the user tapped (the latest first, at most MAX), for the book lists. */
public class BookListDetailHelper {
    public static final String KEY_RECOMMEND_CLICKS = "recommend_click_ids";
    private static final int MAX = 20;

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
}
