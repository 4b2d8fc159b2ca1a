package privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.iReader.shiguang.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** What the ad-free privilege gates (the reader's modes, the order page); buying stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeManagerTest {
    /**
     * Incremented by the receiver registered in the test, which runs when the main looper is
     * idled.
     */
    private int updates;

    /**
     * Takes the count before asking, so the wait succeeds only on a broadcast that comes after
     * this refresh; PrivilegeTest.waitFor fails after 10 s.
     */
    private void refresh() throws Exception {
        int before = updates;
        PrivilegeManager.getInstance().refresh();
        PrivilegeTest.waitFor(() -> updates > before);
    }

    /**
     * Sets screen direction 1, turn effect 3, two-page mode and the HV layout flag; these are the
     * values the test expects to be reset while unpaid and kept with VIP.
     */
    private static Config_Read readerInGatedModes() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        config.changeScreenDirctionTo(1);
        config.changeTurnBookEffectTo(3);
        config.enableTwoPage(true);
        config.changeHVLayout(true);
        return config;
    }

    /**
     * Sends the form as the request body when one is given (setDoOutput makes HttpURLConnection
     * POST), asserts a 200 answer and returns the body read as UTF-8.
     */
    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void unpaidResetsTheReaderAndOffersTheOrderPageUntilVipIsSet() throws Exception {
        StandInServer server = StandInServer.startShared();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates++;
            }
        }, new IntentFilter("com.torbedor.iReader.dj.privilegeBroadCast"));
        // A bare ActivityBase, whose started activities the test reads after each openOrderPage
        // call.
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        PrivilegeManager manager = PrivilegeManager.getInstance();

        // Signed out, the order page gives way to the login page (over the activity, no activity started).
        manager.openOrderPage(PrivilegeConstants.TYPE_HALF_SCREEN, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Signing in brings the user's status from the server.
        String user = PrivilegeTest.registeredUser();
        // The sign-in leads to a status fetch, and the first broadcast marks its arrival.
        PrivilegeTest.waitFor(() -> updates > 0);
        assertFalse(manager.isAvailable(true));
        Config_Read config = readerInGatedModes();
        // Without the privilege, restoreReadConfig together with disableLayoutModes brings
        // direction 0 and effect 1, and turns two-page and vertical layout off.
        manager.restoreReadConfig();
        PrivilegeManager.disableLayoutModes();
        assertEquals(0, config.mScreenDirection);
        assertEquals(1, config.mBookEffectMode);
        assertFalse(config.mEnableTwoPage || config.mIsVLayout);

        manager.openOrderPage(PrivilegeConstants.TYPE_HALF_SCREEN, true);
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/zytc/public/index.php?ca=FreeVip.Index&source=book",
                order.getStringExtra(ActivityFee.EXTRA_URL));
        ActivityFee fee = Robolectric.buildActivity(ActivityFee.class, order).setup().get();
        // GETs the URL that the fee WebView last loaded and checks that it carries the order form
        // with a month option.
        String page = fetch(shadowOf((WebView) fee.findViewById(R.id.fee_web)).getLastLoadedUrl(), null);
        assertTrue(page.contains("ca=FreeVip.Order") && page.contains("value=\"month\""));
        // Posting offer=month still answers with an unpaid status, so nothing is bought.
        assertTrue(fetch(server.getBaseUrl() + "/zytc/public/index.php?ca=FreeVip.Order", "offer=month")
                .contains("data-status=\"unpaid\""));
        final PrivilegeData[] after = new PrivilegeData[1];
        // Asks the server directly, bypassing the manager; onError is empty, so a failure shows up
        // as a waitFor timeout.
        new PrivilegeRequest(new ResultCallback<PrivilegeData>() {
            @Override
            public void onSuccess(PrivilegeData data) {
                after[0] = data;
            }

            @Override
            public void onError(int status, String msg) {
            }
        }).requestPrivilege();
        PrivilegeTest.waitFor(() -> after[0] != null);
        assertEquals(PrivilegeConstants.STATUS_INACTIVE, after[0].getStatus());

        // The expiry is an hour past now, in seconds.
        server.accounts.setVip(user, 1, System.currentTimeMillis() / 1000 + 3600, "2099-01-01");
        refresh();
        assertTrue(manager.isAvailable(true));
        // Sets the gated modes again; with the privilege, restoreReadConfig leaves direction 1 and
        // effect 3 as they are.
        readerInGatedModes();
        manager.restoreReadConfig();
        assertEquals(1, config.mScreenDirection);
        assertEquals(3, config.mBookEffectMode);
    }
}
