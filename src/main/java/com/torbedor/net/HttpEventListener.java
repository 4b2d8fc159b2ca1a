package com.torbedor.net;

/** Receives an HttpChannel's events on the main thread; the codes are HttpChannel's EVENT_*. */
public interface HttpEventListener {
    /**
     * handle is the channel that sent the event, so one listener can serve several channels.
     */
    void onHttpEvent(HttpClientHandle handle, int eventType, Object data);
}
