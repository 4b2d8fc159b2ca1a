/*
 * Holds one message, built from a JSON object by fromJson. After parsing, only the read state and
 * the checked flag can change. Missing string keys become "" and a missing isRead becomes 0
 * (unread), by JSONObject's opt methods. The checked flag is never parsed, so it starts false on
 * every parse.
 */
package com.torbedor.iReader.message.data;

import org.json.JSONObject;

import java.io.Serializable;

/** One message: its id, style and group type, read state (0 unread, 1 read), its texts and whether it is checked for deleting. */
public class MsgItemData implements Serializable {
    private String id;
    private String style;
    private String type;
    private int isRead;
    private String title;
    private String subtitle;
    private String tag;
    private String content;
    private String time;
    private String source;
    private String avatar;
    private boolean checked;

    /**
     * Reads each key with an opt method, so no key is required and the method itself throws
     * nothing for absent keys.
     */
    public static MsgItemData fromJson(JSONObject json) {
        MsgItemData m = new MsgItemData();
        m.id = json.optString("id");
        m.style = json.optString("style");
        m.type = json.optString("type");
        m.isRead = json.optInt("isRead");
        m.title = json.optString("title");
        m.subtitle = json.optString("subtitle");
        m.tag = json.optString("tag");
        m.content = json.optString("content");
        m.time = json.optString("time");
        m.source = json.optString("source");
        m.avatar = json.optString("avatar");
        return m;
    }

    public String getId() {
        return id;
    }

    public String getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public int getIsRead() {
        return isRead;
    }

    /**
     * The only parsed field with a setter, so a message can be marked read after parsing.
     */
    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getSource() {
        return source;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
