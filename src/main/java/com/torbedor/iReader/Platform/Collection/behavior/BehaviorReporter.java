package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;

/** Reports of the user's taps on the app's recommendation places. */
public class BehaviorReporter {
    /** A tap on a book of the shelf's top banner. */
    public static void reportBannerClick(String bookName, int bookId) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "bookshelf");
        map.put("page_name", "书架页");
        map.put("cli_res_type", "banner");
        map.put("cli_res_id", String.valueOf(bookId));
        map.put("cli_res_name", bookName == null ? "" : bookName);
        BEvent.clickEvent(map, true, null);
    }
}
