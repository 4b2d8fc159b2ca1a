package com.torbedor.net;

/** Receives a NetChannel's events on the main thread; the codes are HttpChannel's EVENT_*. */
public interface ChannelListener {
    /**
     * data is a String for events 5 and 0, and an ErrStatus for 11.
     */
    void onChannelEvent(int eventType, Object data);
}
