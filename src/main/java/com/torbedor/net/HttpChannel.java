package com.torbedor.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request on a worker thread (HttpURLConnection); its events come back on the main thread
 * to the HttpEventListener: 5 the reply as text, 0 an error (its message).
 */
public class HttpChannel implements HttpClientHandle {
    public static final int EVENT_ERROR = 0;
    public static final int EVENT_STRING = 5;

    private static final int TIMEOUT_MS = 15000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HttpEventListener mListener;
    private volatile boolean mCanceled;
    private volatile HttpURLConnection mConnection;

    public void setOnHttpEventListener(HttpEventListener listener) {
        mListener = listener;
    }

    /** GET; the reply comes as text (event 5). */
    public void getUrlString(String url) {
        start(url, null);
    }

    /** POST of the bytes as a form body; the reply comes as text (event 5). */
    public void postUrlString(String url, byte[] data) {
        start(url, data);
    }

    /** POST of the parameters, form-encoded; the reply comes as text (event 5). */
    public void postUrlString(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        postUrlString(url, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void cancel() {
        mCanceled = true;
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void start(final String url, final byte[] body) {
        mCanceled = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                perform(url, body);
            }
        }, "HttpChannel");
        worker.setDaemon(true);
        worker.start();
    }

    private void perform(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            mConnection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                notifyEvent(EVENT_ERROR, "HTTP " + status);
                return;
            }
            notifyEvent(EVENT_STRING, new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            notifyEvent(EVENT_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            mConnection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }

    private void notifyEvent(final int event, final Object data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled && mListener != null) {
                    mListener.onHttpEvent(HttpChannel.this, event, data);
                }
            }
        });
    }
}
