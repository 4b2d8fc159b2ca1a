package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;

/** The diagnosis screen checks the configured server and shows the outcome; quick taps open the debug config. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnoseFragmentTest {

    @Test
    public void diagnosisAgainstTheServerShowsNormal() throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 leaves the queue length to
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A response length of -1 means the 200 is sent with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        AppDgConfig.customHost = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetworkDiagnoseActivity activity = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
            NetworkDiagnoseFragment fragment = (NetworkDiagnoseFragment) activity.getCoverFragmentManager().getTopFragment();
            // Runs the main-thread tasks due within the next simulated second, so the diagnosis
            // gets started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Polls up to 200 × 50 ms (about 10 s) while the presenter is still diagnosing. It
            // does not fail on a timeout; the result assertion below does.
            for (int i = 0; i < 200 && fragment.getPresenter().isDiagnosing(); i++) {
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            TextView result = (TextView) fragment.getView().findViewById(R.id.diagnose_tv_result);
            assertEquals(activity.getString(R.string.diagnose_result_normal), result.getText().toString());

            // The 51 taps run back to back with no idling between them. The top page is checked
            // only after all of them.
            for (int i = 0; i < 51; i++) {
                fragment.getView().findViewById(R.id.diagnose_tv_phone_os).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof DgConfigFragment);
        } finally {
            server.stop(0);
            AppDgConfig.customHost = "";
        }
    }
}
