/*
 * Runs the network diagnosis against a local HTTP server and checks the steps it reports. `Screen`
 * is a fragment that implements the diagnosis view and turns each callback into a short string,
 * dropping the timings. `diagnose` starts a fresh screen, starts the presenter, polls until
 * diagnosis ends and then drains the main looper. One test covers three cases: the server
 * answering, the server stopped, and an empty `customHost`.
 */
package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The network diagnosis's rules: the checks run against the configured server and report each step and the outcome. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosePresenterTest {

    /**
     * Records only the host and the ok flags of each step, never the cost, so the lists compare
     * the same on every run.
     */
    public static class Screen extends BaseFragment<NetworkDiagnosePresenter> implements NetworkDiagnosePresenter.IDiagnoseView {
        final List<String> shown = new ArrayList<>();

        /**
         * The presenter is set at construction, so `getPresenter()` works as soon as the screen is
         * started.
         */
        public Screen() {
            setPresenter(new NetworkDiagnosePresenter(this));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        public void showDnsResult(long cost, String dns) { shown.add("dns " + dns); }
        public void showDnsAbnormal(long cost) { shown.add("dns abnormal"); }
        public void showLinkDnsResult(long cost, String dns, boolean ok) { shown.add("link dns " + ok); }
        public void showLinkResponse(long cost, boolean dnsOk, boolean ok) { shown.add("link " + ok); }
        public void showCdnDnsResult(long cost, String dns, boolean ok) { shown.add("cdn dns " + ok); }
        public void showCdnResponse(long cost, boolean dnsOk, boolean ok) { shown.add("cdn " + ok); }
        public void showDiagnoseResult(boolean ok) { shown.add("result " + ok); }
    }

    private static List<String> diagnose(ActivityBase activity) throws InterruptedException {
        Screen screen = new Screen();
        activity.getCoverFragmentManager().startFragment(screen);
        screen.getPresenter().startDiagnose();
        // Polls at most 200 times at 50 ms each, about 10 s, while the diagnosis runs off the main
        // thread.
        for (int i = 0; i < 200 && screen.getPresenter().isDiagnosing(); i++) {
            Thread.sleep(50);
        }
        // The view callbacks arrive on the main looper, so it is drained before the recorded steps
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.shown;
    }

    @Test
    public void checksReachTheServerAndFailWhenItIsGone() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Points the diagnosis at the local server.
        AppDgConfig.customHost = "http://127.0.0.1:" + server.getAddress().getPort();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        try {
            assertEquals("[dns 127.0.0.1, link dns true, link true, cdn dns true, cdn true, result true]",
                    diagnose(activity).toString());
        } finally {
            // Stopped in `finally` so the port is freed even if the first assertion fails; the
            // next run expects the host to resolve but the link and CDN checks to fail.
            server.stop(0);
        }
        assertEquals("[dns 127.0.0.1, link dns true, link false, cdn dns true, cdn false, result false]",
                diagnose(activity).toString());

        // With an empty host, DNS is reported abnormal and the link and CDN response steps are not
        // reported at all.
        AppDgConfig.customHost = "";
        assertEquals("[dns abnormal, link dns false, cdn dns false, result false]", diagnose(activity).toString());
    }
}
