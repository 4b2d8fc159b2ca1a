/*
 * Signs a user in on StandInServer with an SMS code and a phone login, then checks
 * PrivilegeRepository and PrivilegeRequest against the VIP state the server holds. waitFor and
 * registeredUser are also used by the other privilege tests. Each test registers a receiver that
 * counts privilege broadcasts, and refresh fetches and waits until that count grows.
 */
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.PhoneLogin;
import com.torbedor.iReader.account.SmsCodeCallback;
import com.torbedor.iReader.account.SmsCodeRequest;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AccountLogins;
import server.StandInServer;

/** The ad-free privilege comes from the server's mine info, unpaid until the server says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeTest {
    private StandInServer server;
    private int updates;

    /**
     * Polls done every 10 ms, idling the main looper, for up to 10 s, then asserts one last call,
     * so a timeout fails the test instead of returning quietly.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The clock is checked after done, so a condition that is already true returns without any
        // sleep.
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates++;
            }
        }, new IntentFilter("com.torbedor.iReader.dj.privilegeBroadCast"));
    }

    /** Signs a user in by phone and code, as the login page does (the server's clock a code interval on). */
    static String registeredUser() throws Exception {
        // If a user is already signed in, that user's name is returned and no new login happens.
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        if (PluginRely.isLoginSuccess()) {
            return Account.getInstance().getUserName();
        }
        StandInServer server = StandInServer.startShared();
        server.accounts.logins.passTime(AccountLogins.CODE_INTERVAL);
        final boolean[] sent = new boolean[1];
        SmsCodeRequest request = new SmsCodeRequest();
        request.setCallback(new SmsCodeCallback() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestFinish(boolean success, int code, String msg, int sendType, int seconds) {
                sent[0] = success;
            }
        });
        request.requestSmsCode("13900000032", SmsCodeRequest.TYPE_SMS, SmsCodeRequest.RequestKeys.TYPE_2);
        // A send that fails leaves sent false, and waitFor then fails after 10 s.
        waitFor(() -> sent[0]);
        new PhoneLogin().login("13900000032", server.accounts.logins.lastCode("13900000032"), null);
        waitFor(PluginRely::isLoginSuccess);
        return Account.getInstance().getUserName();
    }

    private void refresh(PrivilegeRepository repository) throws Exception {
        int before = updates;
        repository.fetchRemote();
        waitFor(() -> updates > before);
    }

    @Test
    public void statusAndExpiryFollowTheServer() throws Exception {
        String user = registeredUser();
        assertTrue(user.startsWith("k12_"));
        PrivilegeRepository repository = new PrivilegeRepository();
        refresh(repository);
        assertFalse(repository.isPrivileged());
        assertTrue(repository.getFullScreenOrderUrl().startsWith(server.getBaseUrl()));

        long now = System.currentTimeMillis() / 1000;
        server.accounts.setVip(user, 1, now + 3600, "2099-01-01");
        refresh(repository);
        assertTrue(repository.isPrivileged());
        // A new repository also reports the privilege, so the status outlives the instance that
        // fetched it.
        assertTrue(new PrivilegeRepository().isPrivileged());
        assertEquals("2099-01-01", new PrivilegeRepository().getExpireDate());

        // vipType is 1, but the expiry is 60 s in the past, so the user is not privileged.
        server.accounts.setVip(user, 1, now - 60, "2000-01-01");
        refresh(repository);
        assertFalse(repository.isPrivileged());
    }

    @Test
    public void nonZeroCodeGivesNoData() throws Exception {
        String before = Account.getInstance().getUserName();
        // Switches to a user the server does not know, so its answer carries a non-zero code.
        Account.getInstance().updateUser("nobody", "1");
        // The pending sentinel tells "no callback yet" apart from a callback that delivered null.
        final Object[] result = {"pending"};
        new PrivilegeRequest(new ResultCallback<PrivilegeData>() {
            @Override
            public void onSuccess(PrivilegeData data) {
                result[0] = data;
            }

            @Override
            public void onError(int status, String msg) {
                result[0] = msg;
            }
        }).requestPrivilege();
        waitFor(() -> !"pending".equals(result[0]));
        // The request ends with a null result rather than a PrivilegeData.
        assertNull(result[0]);
        // Restores the earlier user name, keeping the current user type.
        Account.getInstance().updateUser(before, Account.getInstance().getUserType());
    }
}
