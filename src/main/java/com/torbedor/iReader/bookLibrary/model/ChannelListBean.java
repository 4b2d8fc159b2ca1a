package com.torbedor.iReader.bookLibrary.model;

/** The store's channel lists as saved: each list as JSON (ChannelJsonEncoder), and when. */
public class ChannelListBean {
    public String userChannelsJson;
    /**
     * Sent to the server as the user's order; null is sent as "[]".
     */
    public String channelIdsJson;
    public String activityChannelsJson;
    public String activityGarbageJson;
    public String moreChannelsJson;
    /**
     * Sent with the order as given.
     */
    public long timestamp;
}
