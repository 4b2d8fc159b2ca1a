package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;

import java.util.HashMap;

/** The user's taps that are reported: the reader's menus, windows and the modes that the privilege gates; the shelf's banner. */
public class BehaviorReporter {

    private static HashMap<String, String> base(String bookName, String bookId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("page_type", "reading");
        map.put("page_name", bookName);
        map.put("page_key", bookId);
        return map;
    }

    public static void reportMenuClick(String pageType, String bookName, String bookId, String resType, String resName,
            String resourceType, String section, Object extra) {
        HashMap<String, String> map = base(bookName, bookId);
        map.put("page_type", pageType);
        map.put("cli_res_type", resType);
        map.put("cli_res_name", resName);
        map.put("book_type", resourceType);
        map.put("block_type", section);
        BEvent.clickEvent(map, true, extra);
    }

    public static void reportWindowClick(String pageType, String bookName, String bookId, String resType, String resName,
            String blockType, String blockName, Object extra) {
        HashMap<String, String> map = base(bookName, bookId);
        map.put("page_type", pageType);
        map.put("cli_res_type", resType);
        map.put("cli_res_name", resName);
        map.put("block_type", blockType);
        map.put("block_name", blockName);
        BEvent.clickEvent(map, true, extra);
    }

    private static void reportPrivilegeClick(String bookName, String bookId, String resType, boolean privileged) {
        HashMap<String, String> map = base(bookName, bookId);
        map.put("cli_res_type", resType);
        map.put("privilege", privileged ? "1" : "0");
        BEvent.clickEvent(map, true, null);
    }

    public static void reportAutoScrollClick(String bookName, String bookId, boolean privileged) {
        reportPrivilegeClick(bookName, bookId, "auto_scroll", privileged);
    }

    public static void reportScreenDirection(String bookName, String bookId, boolean privileged) {
        reportPrivilegeClick(bookName, bookId, "screen_direction", privileged);
    }

    public static void reportScrollModeClick(String bookName, String bookId, boolean privileged, boolean selected) {
        reportPrivilegeClick(bookName, bookId, selected ? "scroll_mode_on" : "scroll_mode", privileged);
    }

    public static void reportTtsClick(String bookName, String bookId, boolean ready) {
        reportPrivilegeClick(bookName, bookId, "tts", ready);
    }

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

    // ---- the reader's fee page ----

    /** A tap on the reader's "share the app" button. */
    public static void reportShareApk(String bookName, String bookId) {
        HashMap<String, String> map = base(bookName, bookId);
        map.put("cli_res_type", "share_apk");
        BEvent.clickEvent(map, true, null);
    }
}
