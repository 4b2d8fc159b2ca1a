/*
 * Asks the server for its time through an HttpChannel and hands the answer back on the main
 * thread. A string event counts as success, and its text is trimmed. Any other event is reported
 * as an error, with its data turned into text.
 */
package com.torbedor.iReader.core.drm;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

/** Fetches the server's time, which a licensed (DRM) book's check is made against. */
public class DRMHelper {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DRMTimeStampCallback mCallback;

    public void setCallback(DRMTimeStampCallback callback) {
        mCallback = callback;
    }

    public void requestTimeStamp() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, final Object data) {
                final boolean ok = eventType == HttpChannel.EVENT_STRING;
                // The HTTP event may arrive off the main thread, so the result goes through a
                // main-looper Handler before the callback sees it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the posted task runs, not when the request was
                        // sent, so clearing it in between drops the result.
                        if (mCallback == null) {
                            return;
                        }
                        if (ok) {
                            mCallback.onComplete(((String) data).trim());
                        } else {
                            mCallback.onError(String.valueOf(data));
                        }
                    }
                });
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + "/zyuc/api/time"));
    }
}
