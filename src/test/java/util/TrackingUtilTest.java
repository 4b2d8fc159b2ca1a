/*
 * Tests RequestSender, HttpClient, SharedPrefs and CrashReporter against a StandInServer whose
 * tracking receiver records each event it gets. Reply turns the asynchronous response handler into
 * a latch, so a test blocks until the answer arrives. Because startShared gives every test the
 * same server, the send test counts the events first and inspects only those added after that
 * count.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.reyun.tracking.common.ReYunConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.TrackingReceiver;

/** The tracking SDK parts send events by GET, POST and batch, keep small preferences, report crashes. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** Records one reply of a request and lets the test wait for it. */
    static class Reply implements HttpClient.ResponseHandler {
        /**
         * A count of 1 means the first callback releases await; a later callback would overwrite
         * the fields with no one waiting.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int status;
        JSONObject json;
        String error;

        @Override
        public void onSuccess(int status, JSONObject response) {
            this.status = status;
            json = response;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable e, String errorResponse) {
            error = errorResponse;
            done.countDown();
        }

        /**
         * Fails the test when no answer comes within 10 seconds; returns this so a field can be
         * read in the same expression.
         */
        Reply await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
    }

    /**
     * Copies the tail starting at index before, so events recorded later don't change the list
     * under the assertions.
     */
    private List<TrackingReceiver.Event> newEvents(int before) {
        List<TrackingReceiver.Event> all = server.tracking.getEvents();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    @Test
    public void sendsGetPostAndBatchToTheReceiver() throws Exception {
        // Other tests on the shared server may already have left events, so only the count taken
        // here marks where this test's events begin.
        int before = server.tracking.getEvents().size();
        Reply get = new Reply();
        RequestSender.sendGet(context, "event?what=open", get, ReYunConst.BusinessType.Tracking);
        assertEquals(200, get.await().status);

        JSONObject post = new JSONObject().put("what", "read");
        Reply postReply = new Reply();
        RequestSender.sendPost(context, "event", post, postReply, ReYunConst.BusinessType.Tracking);
        assertNull(postReply.await().error);

        Reply pkg = new Reply();
        RequestSender.sendPost(context, "pkgInfo/list", new JSONObject().put("what", "pkgs"), pkg,
                ReYunConst.BusinessType.PkgInfo);
        assertNull(pkg.await().error);

        JSONObject batch = new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("what", "a")).put(new JSONObject().put("what", "b")));
        Reply batchReply = new Reply();
        RequestSender.sendBatch(context, "batch", batch, batchReply, ReYunConst.BusinessType.Tracking);
        assertEquals(2, batchReply.await().json.getInt("count"));

        List<TrackingReceiver.Event> events = newEvents(before);
        // Five events come from four requests, because the batch's two items are recorded
        // separately: open, event, pkginfo, "a", "b".
        assertEquals(5, events.size());
        assertEquals("open", events.get(0).fields.getString("what"));
        assertEquals("event", events.get(1).path);
        // The test never put pkgname in the posted JSON, so it must have been added on the way to
        // the receiver.
        assertEquals(context.getPackageName(), events.get(1).fields.getString("pkgname"));
        // The recorded path differs from the "pkgInfo/list" that was passed in, so this checks how
        // the PkgInfo type's path is built.
        assertEquals("receive/pkginfo", events.get(2).path);
        assertEquals("b", events.get(4).fields.getString("what"));
        // A batch item also gets the context fields, seen here in the "os" value of the second
        // item.
        assertEquals("Android", events.get(4).fields.getString("os"));
    }

    @Test
    public void reportsRejectedPayloadsAndMissingServer() throws Exception {
        Reply rejected = new Reply();
        // run() executes the request on the test's own thread; the receiver refuses a body that is
        // not JSON.
        HttpClient.createPostRequest(context, server.getBaseUrl() + "/tracking/event", "not json", rejected).run();
        assertTrue(rejected.await().error.startsWith("bad payload"));

        Reply noServer = new Reply();
        // Nothing listens on this URL, so the failure comes with code -3 and no server reply.
        HttpClient.createGetRequest(StandInServer.unusedBaseUrl() + "/event", noServer).run();
        assertEquals("response Code=-3", noServer.await().error);
    }

    @Test
    public void putReplacesTheWholePrefsFile() {
        SharedPrefs.putString(context, "track", "a", "1");
        SharedPrefs.putLong(context, "track", "b", 7L);
        // The earlier key now reads as the missing-key default, because the second put left only
        // "b" in the file.
        assertEquals("_default_", SharedPrefs.getString(context, "track", "a"));
        assertEquals(7L, SharedPrefs.getLong(context, "track", "b"));
    }

    @Test
    public void crashGoesToListenerThenPreviousHandler() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> chained = new ArrayList<>();
        // Installs a recording handler before setListener, so that the handler setListener
        // captures as the previous one is this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        try {
            List<Map<String, Object>> reports = new ArrayList<>();
            CrashReporter.setListener(reports::add);
            RuntimeException crash = new RuntimeException("boom");
            // Calls whatever handler is now the default, the one that setListener put in place,
            // which hands the crash on to the recorder.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The reason matches Throwable.toString, which gives the class name, a colon and the
            // message.
            assertEquals("java.lang.RuntimeException: boom", reports.get(0).get("reason"));
            assertTrue(((String) reports.get(0).get("callstack")).contains("crashGoesToListenerThenPreviousHandler"));
            assertSame(crash, chained.get(0));
        } finally {
            // Puts the original handler back, so later tests don't run with the crash reporter
            // installed.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
