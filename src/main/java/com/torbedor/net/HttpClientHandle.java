package com.torbedor.net;

/** A running request that can be cancelled; after cancel no more events are delivered. */
public interface HttpClientHandle {
    /**
     * In HttpChannel, events already queued but not yet delivered are dropped as well.
     */
    void cancel();
}
