package com.torbedor.net;

import java.util.Map;

/** Posts form parameters and reports to a ChannelListener: 5 the reply text, 0 an error, 11 an HTTP status. */
public class NetChannel implements HttpClientHandle {
    private final HttpChannel mChannel = new HttpChannel();

    public NetChannel(final ChannelListener listener) {
        if (listener != null) {
            mChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                    listener.onChannelEvent(eventType, data);
                }
            });
        }
    }

    public void post(String url, Map<String, String> params) {
        mChannel.postUrlString(url, params);
    }

    @Override
    public void cancel() {
        mChannel.cancel();
    }
}
