/*
 * Checks DriverNetBinder against the shared server. Each request gets an Events listener that
 * records every event code and payload, and await pumps the main looper until one of the ending
 * codes appears. Downloads as text, bytes and a file are compared with the sample file read from
 * disk. A signed post is accepted, and the same params changed after signing are refused. A
 * cancelled handle gets no events. Error codes are checked for a missing file and for a server
 * that does not answer.
 */
package com.torbedor.iReader.module.driver.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The modules' network bridge fetches text, bytes and files, posts, cancels, and reports errors. */
@RunWith(RobolectricTestRunner.class)
public class DriverNetBinderTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh binder.
     */
    private final DriverNetBinder binder = new DriverNetBinder();
    private StandInServer server;
    /**
     * Expected bytes, read straight from the file on disk; the test compares every download
     * against them.
     */
    private byte[] sample;

    /** Collects the events of one request; a request ends with 0, 5, 6, 7 or 11. */
    static class Events implements IHttpListener {
        final List<Integer> codes = new ArrayList<>();
        final List<Object> data = new ArrayList<>();

        @Override
        public void onHttpEvent(int eventType, Object d) {
            codes.add(eventType);
            data.add(d);
        }

        /**
         * The order of codes does not matter: any ending code anywhere in the list ends the
         * request.
         */
        boolean ended() {
            return codes.contains(0) || codes.contains(5) || codes.contains(6) || codes.contains(7)
                    || codes.contains(11);
        }

        /**
         * Waits at most 10 s of real time, sleeping 10 ms and then running what is queued on the
         * main looper, where the listener's events arrive. It returns this, so calls can chain
         * into last().
         */
        Events await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!ended() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("request ended", ended());
            return this;
        }

        /**
         * Payload of the most recent event, which is the ending event's payload once await
         * returns.
         */
        Object last() {
            return data.get(data.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        sample = Files.readAllBytes(new File("stubs/server/data/files/sample.txt").toPath());
    }

    @Test
    public void fetchesTextBytesAndFiles() throws Exception {
        String url = URL.URL_BASE_PHP + "/files/sample.txt";
        Events text = new Events();
        binder.getUrlString(url, null, 0, text);
        assertEquals(new String(sample, "UTF-8"), text.await().last());

        Events bytes = new Events();
        binder.getUrlByteArray(url, null, bytes);
        assertArrayEquals(sample, (byte[]) bytes.await().last());

        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/sample.txt");
        Events file = new Events();
        binder.getUrlFile(url, target.getPath(), file);
        DATA_ON_FILE done = (DATA_ON_FILE) file.await().last();
        // A file download first reports code 4 with a DATA_ON_RECV carrying the content length.
        // Its last event carries a DATA_ON_FILE with the bytes written and the absolute path.
        assertEquals(4, (int) file.codes.get(0));
        assertEquals(sample.length, ((DATA_ON_RECV) file.data.get(0)).contentLength);
        assertEquals(sample.length, done.fileWriteLength);
        assertEquals(target.getAbsolutePath(), done.filePathName);
        assertArrayEquals(sample, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void postsSignedParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", "device-1");
        // The signature is computed from the params as they are at this point.
        binder.addSignParam(params);
        Events post = new Events();
        binder.onPost(URL.URL_ACCOUNT_K12_REGIST, params, post);
        JSONObject reply = new JSONObject((String) post.await().last());
        assertEquals(0, reply.getInt("code"));
        assertTrue(reply.getJSONObject("body").getString("name").startsWith("k12_"));

        // client_id changes after signing and the params are not signed again, so the server
        // answers with code 40001 instead of 0.
        params.put("client_id", "device-2");
        Events tampered = new Events();
        binder.onPost(URL.URL_ACCOUNT_K12_REGIST, params, tampered);
        assertEquals(40001, new JSONObject((String) tampered.await().last()).getInt("code"));
    }

    @Test
    public void cancelledRequestReportsNothing() throws Exception {
        Events cancelled = new Events();
        // The handle from getUrlString is the one cancelHttpChannel takes; the cancel is made
        // right after the request is sent.
        int handle = binder.getUrlString(URL.URL_BASE_PHP + "/files/sample.txt", null, 0, cancelled);
        binder.cancelHttpChannel(handle);
        // A second request to the same URL is awaited, then 200 ms more plus an idle give any late
        // events for the cancelled one time to arrive before the test checks it got none.
        Events other = new Events();
        binder.getUrlString(URL.URL_BASE_PHP + "/files/sample.txt", null, 0, other);
        other.await();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.codes.isEmpty());
    }

    @Test
    public void reportsHttpStatusAndMissingServer() throws Exception {
        Events missing = new Events();
        binder.getUrlString(URL.URL_BASE_PHP + "/files/none.txt", null, 0, missing);
        missing.await();
        // For a 404 the first event is code 11, with a DATA_ON_ERR_STATUS that holds the HTTP
        // status.
        assertEquals(11, (int) missing.codes.get(0));
        assertEquals(404, ((DATA_ON_ERR_STATUS) missing.data.get(0)).statusCode);

        Events noServer = new Events();
        // A base URL on which no server answers; the first event reported is then code 0.
        binder.getUrlString(StandInServer.unusedBaseUrl() + "/files/sample.txt", null, 0, noServer);
        assertEquals(0, (int) noServer.await().codes.get(0));
    }
}
