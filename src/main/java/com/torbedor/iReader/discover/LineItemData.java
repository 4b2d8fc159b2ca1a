package com.torbedor.iReader.discover;

import org.json.JSONObject;

/** One row of the discover tab: its title, icon (a URL, or a resource), badge (focus) and target page. */
public class LineItemData {

    /** The row's badge: style focus_style_3 is the NEW mark, focus_style_4 a text at the right. */
    public static class Focus {
        public boolean active;
        public String style;
        public String text;
        /** Changes when the server puts up a new badge; a badge once tapped stays off for its version. */
        public String version;
    }

    public String id;
    public String title;
    public String icon;
    /**
     * fromJson never sets resId, so it stays 0 for rows from the server.
     */
    public int resId;
    public String url;
    public Focus focus = new Focus();

    public static LineItemData fromJson(JSONObject json) {
        LineItemData item = new LineItemData();
        // optString turns missing fields into empty strings, not null.
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.icon = json.optString("icon");
        item.url = json.optString("url");
        JSONObject focus = json.optJSONObject("focus");
        // Without a focus object the badge keeps its defaults: inactive, with null style, text and
        // version.
        if (focus != null) {
            // A focus object without "active" counts as active.
            item.focus.active = focus.optBoolean("active", true);
            item.focus.style = focus.optString("style");
            item.focus.text = focus.optString("text");
            item.focus.version = focus.optString("version");
        }
        return item;
    }
}
