/*
 * Runs each HTTP request on its own daemon thread and delivers the results on the main thread.
 * Every public request method funnels into start, which launches perform. perform opens the
 * connection, writes a POST body when there is one, and checks the status. It then reads the reply
 * into memory or into a file, with progress events along the way. Each result goes through
 * notifyEvent, which posts to the main looper. mCanceled and mConnection are shared between the
 * worker and the calling thread: cancel sets the flag and disconnects the connection in use, and
 * start clears the flag again, so the channel can be reused.
 */
package com.torbedor.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
 * to the HttpEventListener: 5 the reply as text, 6 as bytes, 4 download progress (RecvProgress),
 * 7 download done (FileInfo); or, ending it otherwise, 11 an HTTP status other than 2xx
 * (ErrStatus) or 0 an error such as no connection (its message).
 */
public class HttpChannel implements HttpClientHandle {
    public static final int EVENT_ERROR = 0;
    public static final int EVENT_RECV_PROGRESS = 4;
    public static final int EVENT_STRING = 5;
    public static final int EVENT_BYTES = 6;
    public static final int EVENT_FILE = 7;
    public static final int EVENT_ERR_STATUS = 11;

    /**
     * Applied separately to connecting and to each read, so a stalled transfer fails after 15 s
     * without data rather than after 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Posts every event to the main looper, whichever thread produced it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HttpEventListener mListener;
    /**
     * volatile because the caller sets it while the worker and main-thread runnables read it.
     */
    private volatile boolean mCanceled;
    /**
     * Set by the worker so that cancel, on another thread, can disconnect the request in use.
     */
    private volatile HttpURLConnection mConnection;

    public void setOnHttpEventListener(HttpEventListener listener) {
        mListener = listener;
    }

    /** GET; the reply comes as text (event 5). */
    public void getUrlString(String url) {
        start(url, null, EVENT_STRING, null);
    }

    /** GET as above; type and flags are the caller's request hints, which this channel does not need. */
    public void getUrlString(String url, int type, int flags) {
        // type and flags are ignored.
        getUrlString(url);
    }

    /** POST of the bytes as a form body; the reply comes as text (event 5). */
    public void postUrlString(String url, byte[] data) {
        start(url, data, EVENT_STRING, null);
    }

    public void postUrlString(String url, byte[] data, int type, int flags) {
        postUrlString(url, data);
    }

    /** POST of the parameters, form-encoded; the reply comes as text (event 5). */
    public void postUrlString(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Pairs are joined with '&' in the map's iteration order; for example, {a=1, b="x
                // y"} becomes "a=1&b=x+y", since URLEncoder encodes a space as '+'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is sent as an empty value, as in "key=".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported, so the declared encoding exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        postUrlString(url, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET, or POST when data is not null; the reply comes as bytes (event 6). */
    public void getUrlByteArray(String url, byte[] data) {
        start(url, data, EVENT_BYTES, null);
    }

    /** GET into a file, with progress (event 4) and the file's details at the end (event 7). */
    public void downloadFile(String url, String filePath) {
        start(url, null, EVENT_FILE, filePath);
    }

    @Override
    public void cancel() {
        // The flag is set first so notifyEvent drops everything that follows; disconnecting then
        // makes the worker's blocked connect or read fail.
        mCanceled = true;
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void start(final String url, final byte[] body, final int resultEvent, final String filePath) {
        // Clears a previous cancel so this request's events are delivered.
        mCanceled = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                perform(url, body, resultEvent, filePath);
            }
        }, "HttpChannel");
        // A daemon thread does not keep the process alive while a request hangs.
        worker.setDaemon(true);
        worker.start();
    }

    private void perform(String url, byte[] body, int resultEvent, String filePath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request is sent, so cancel can disconnect while connecting or
            // reading.
            mConnection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Every body is declared as a UTF-8 form-encoded body, including the raw bytes
                // passed to postUrlString and getUrlByteArray.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Sends the request if needed and waits for the status line.
            int status = conn.getResponseCode();
            // For example, a 404 or a 304 yields event 11 and the request ends without reading a
            // body.
            if (status < 200 || status >= 300) {
                ErrStatus err = new ErrStatus();
                err.statusCode = status;
                InputStream es = conn.getErrorStream();
                // getErrorStream can return null, for instance when there is no body, so the error
                // text falls back to "".
                err.data = es == null ? "" : new String(readAll(es), StandardCharsets.UTF_8);
                notifyEvent(EVENT_ERR_STATUS, err);
                return;
            }
            if (resultEvent == EVENT_FILE) {
                notifyEvent(EVENT_FILE, writeFile(conn, filePath));
            } else {
                byte[] bytes = readAll(conn.getInputStream());
                // The reply is decoded as UTF-8 whatever charset the server declares.
                notifyEvent(resultEvent, resultEvent == EVENT_STRING ? new String(bytes, StandardCharsets.UTF_8) : bytes);
            }
        } catch (Exception e) {
            // Any failure, cancel included, deletes the partly written file; filePath is null for
            // every request that is not a download.
            if (filePath != null) {
                new File(filePath).delete();
            }
            // String.valueOf turns a null exception message into the text "null".
            notifyEvent(EVENT_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Cleared so a later cancel does not act on a finished connection.
            mConnection = null;
        }
    }

    private FileInfo writeFile(HttpURLConnection conn, String filePath) throws IOException {
        File file = new File(filePath);
        File dir = file.getParentFile();
        // Creates missing parent directories before the file is opened.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        RecvProgress progress = new RecvProgress();
        // getContentLengthLong returns -1 when the server sends no length.
        progress.contentLength = conn.getContentLengthLong();
        long written = 0;
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                // Checked after each chunk, so a cancel stops the download at the next chunk and
                // lets the catch block delete the file.
                if (mCanceled) {
                    throw new IOException("canceled");
                }
                out.write(buf, 0, n);
                written += n;
                // A new object is made for each event because the main thread reads it later,
                // while the worker keeps counting.
                RecvProgress p = new RecvProgress();
                p.contentLength = progress.contentLength;
                p.recvLength = written;
                notifyEvent(EVENT_RECV_PROGRESS, p);
            }
        } finally {
            out.close();
            in.close();
        }
        FileInfo info = new FileInfo();
        info.filePathName = file.getAbsolutePath();
        // With an unknown length (-1), the reported size is the byte count written; for example,
        // 52,000 bytes received give fileSize 52000.
        info.fileSize = progress.contentLength >= 0 ? progress.contentLength : written;
        info.fileWriteLength = written;
        // Uses the server's Last-Modified time when it is sent, and the new file's own time
        // otherwise.
        info.lastModified = conn.getLastModified() > 0 ? conn.getLastModified() : file.lastModified();
        return info;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream; it returns 0 only for an empty buffer, so
            // the loop stops at the end of the data.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private void notifyEvent(final int eventType, final Object data) {
        // Skips posting once canceled; the check inside the runnable also drops events that were
        // queued before cancel was called.
        if (mCanceled) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read at delivery time, so the one in place on the main thread at
                // that moment receives the event.
                HttpEventListener listener = mListener;
                if (!mCanceled && listener != null) {
                    listener.onHttpEvent(HttpChannel.this, eventType, data);
                }
            }
        });
    }
}
