package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A page of messages: the messages, the id of the last one (the next page starts after it) and the total count. */
public class MsgBody implements Serializable {
    /**
     * Starts empty so parsing can add to it; it is null only if set so.
     */
    private List<MsgItemData> msgList = new ArrayList<>();
    /**
     * Null when the page has no messages.
     */
    private String lastId;
    /**
     * The server's total, not this page's size.
     */
    private int totalCount;
    private int unreadCount;

    public List<MsgItemData> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MsgItemData> msgList) {
        this.msgList = msgList;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
