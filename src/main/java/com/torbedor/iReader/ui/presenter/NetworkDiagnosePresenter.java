/*
 * Runs a single diagnosis on a worker thread and posts each step's result to the main thread; a
 * result shows only if the fragment is attached and implements IDiagnoseView. The host parsed from
 * the base is resolved once for the DNS step. It is resolved again before the GET link step and
 * again before the HEAD CDN step, and each step is timed with elapsedRealtime. mDiagnosing blocks
 * a second run and is cleared just before the overall result is posted.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Network diagnosis against the configured server (AppDgConfig.customHost): the DNS lookup of
 * its host, then the link (a GET of the server's base) and the CDN (a HEAD of it), each with its
 * own lookup and timed. A server that answers below 500 is reachable. Results go to the screen
 * on the main thread; all three normal make the overall result normal.
 */
public class NetworkDiagnosePresenter extends FragmentPresenter<BaseFragment> {

    /** What the diagnosis screen shows. */
    public interface IDiagnoseView {
        void showDnsResult(long cost, String dnsServerName);

        void showDnsAbnormal(long cost);

        void showLinkDnsResult(long cost, String dnsServerName, boolean isLinkDNSLookUpTaskSuccess);

        void showLinkResponse(long cost, boolean isLinkDNSLookupTaskSuccess, boolean linkTaskResponse);

        void showCdnDnsResult(long cost, String cdnDnsServerName, boolean isCDNDNSLookUpSuccess);

        void showCdnResponse(long cost, boolean isCDNDNSLookUpTaskSucceed, boolean cdnTaskResponse);

        void showDiagnoseResult(boolean diagnoseResult);
    }

    private static final String TAG = "NetworkDiagnose";
    /**
     * Connect and read timeouts in milliseconds, so one request can wait about 10 s in total.
     */
    private static final int TIMEOUT = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startDiagnose and cleared by the worker thread, hence volatile.
     */
    private volatile boolean mDiagnosing;
    /**
     * Duration in ms of the first DNS lookup, written on the worker thread and read through
     * getDnsLookupTime.
     */
    private volatile long mDnsLookupTime;

    public NetworkDiagnosePresenter(BaseFragment view) {
        super(view);
    }

    public boolean isDiagnosing() {
        return mDiagnosing;
    }

    public long getDnsLookupTime() {
        return mDnsLookupTime;
    }

    public void startDiagnose() {
        // A call made while a run is in progress is ignored.
        if (mDiagnosing) {
            return;
        }
        mDiagnosing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                diagnose(AppDgConfig.customHost);
            }
        }, TAG).start();
    }

    private void diagnose(String base) {
        String host = null;
        try {
            // A malformed or null base leaves host null, so every lookup fails; each step still
            // reports, and the overall result is abnormal.
            host = new URL(base).getHost();
        } catch (Exception e) {
            LOG.E(TAG, "no server base: " + base);
        }
        long t = SystemClock.elapsedRealtime();
        final InetAddress dns = resolve(host);
        final long dnsCost = mDnsLookupTime = SystemClock.elapsedRealtime() - t;
        post(new Result() {
            @Override
            void show(IDiagnoseView v) {
                if (dns != null) {
                    v.showDnsResult(dnsCost, dns.getHostAddress());
                } else {
                    v.showDnsAbnormal(dnsCost);
                }
            }
        });
        // The two checks run one after the other after the DNS step, and each does its own lookup.
        boolean link = check(base, host, "GET", false);
        boolean cdn = check(base, host, "HEAD", true);
        // Example: DNS ok, GET answered 404, HEAD answered 200 gives normal true, since any code
        // under 500 passes.
        final boolean normal = dns != null && link && cdn;
        // Cleared before the final post, so the view can start another run once the result shows.
        mDiagnosing = false;
        post(new Result() {
            @Override
            void show(IDiagnoseView v) {
                v.showDiagnoseResult(normal);
            }
        });
    }

    /** One check: the host's lookup, then the request when the lookup worked. */
    private boolean check(String base, String host, String method, final boolean cdn) {
        long t = SystemClock.elapsedRealtime();
        final InetAddress addr = resolve(host);
        final long lookupCost = SystemClock.elapsedRealtime() - t;
        post(new Result() {
            @Override
            void show(IDiagnoseView v) {
                // A failed lookup reports an empty address and false.
                String ip = addr == null ? "" : addr.getHostAddress();
                if (cdn) {
                    v.showCdnDnsResult(lookupCost, ip, addr != null);
                } else {
                    v.showLinkDnsResult(lookupCost, ip, addr != null);
                }
            }
        });
        // Without an address, the request and its response callback are skipped and the step
        // counts as failed.
        if (addr == null) {
            return false;
        }
        t = SystemClock.elapsedRealtime();
        // request connects to the base URL by itself; the resolved address above is only reported,
        // not used for the connection.
        final boolean ok = request(base, method);
        final long cost = SystemClock.elapsedRealtime() - t;
        post(new Result() {
            @Override
            void show(IDiagnoseView v) {
                if (cdn) {
                    // The lookup flag is always true here, because a failed lookup has already
                    // returned above.
                    v.showCdnResponse(cost, true, ok);
                } else {
                    v.showLinkResponse(cost, true, ok);
                }
            }
        });
        return ok;
    }

    private static InetAddress resolve(String host) {
        // A null or empty host fails without attempting a lookup.
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            return InetAddress.getByName(host);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean request(String url, String method) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            int code = c.getResponseCode();
            // Any status from 1 to 499 counts as reachable, e.g. 301 or 404; 500 and above fail,
            // as does -1 when the reply has no valid status.
            return code > 0 && code < 500;
        } catch (Exception e) {
            LOG.E(TAG, method + " " + url + ": " + e);
            return false;
        } finally {
            // The connection is closed on every path, including timeouts.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private abstract class Result implements Runnable {
        abstract void show(IDiagnoseView v);

        @Override
        public void run() {
            // Runs on the main thread; without an attached IDiagnoseView the step is dropped
            // silently.
            if (isViewAttached() && mView instanceof IDiagnoseView) {
                show((IDiagnoseView) mView);
            }
        }
    }

    private void post(Result r) {
        mHandler.post(r);
    }

    /** Opens the system's network settings. */
    public void onNetErrorClick() {
        try {
            // Any failure to start the settings screen, including no activity to handle it, shows
            // a toast instead.
            mView.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (Exception e) {
            APP.showToast(R.string.diagnose_open_settings_fail);
        }
    }

    /** Saves the whole page (the scroll view's content) as a PNG under the app's pictures. */
    public File takeScreenshot(View view) {
        // The first child of a ViewGroup is drawn, so the whole content height is captured and not
        // just the visible part.
        View content = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                ? ((ViewGroup) view).getChildAt(0) : view;
        // A view not yet laid out has zero size, which Bitmap.createBitmap rejects, so null is
        // returned.
        if (content.getWidth() == 0 || content.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        File dir = APP.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir can return null when external storage is unavailable; internal files
        // are used then.
        if (dir == null) {
            dir = APP.getAppContext().getFilesDir();
        }
        dir.mkdirs();
        // The millisecond timestamp keeps each screenshot in its own file.
        File file = new File(dir, "network_diagnose_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            APP.showToast(APP.getString(R.string.diagnose_screenshot_saved) + file.getAbsolutePath());
            return file;
        } catch (Exception e) {
            LOG.E(TAG, "screenshot", e);
            APP.showToast(R.string.diagnose_screenshot_fail);
            return null;
        } finally {
            // Freed after the write, whether it succeeded or failed.
            bitmap.recycle();
        }
    }
}
