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
import com.torbedor.iReader.account.AutoRegister;
import com.torbedor.iReader.account.AutoRegisterCallback;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** J32: the ad-free privilege comes from the server's mine info, unpaid until the server says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeTest {
    private StandInServer server;
    private int updates;

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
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

    /** Signs in as the app does at its start: the account is loaded, then registered on the server. */
    static String registeredUser() throws Exception {
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        if (Account.getInstance().isLoggedIn()) {
            return Account.getInstance().getUserName();
        }
        final boolean[] registered = new boolean[1];
        AutoRegister register = new AutoRegister();
        register.setCallback(new AutoRegisterCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean success, int code) {
                registered[0] = success;
            }
        });
        register.tryAutoRegister();
        waitFor(() -> registered[0]);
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
        assertTrue(new PrivilegeRepository().isPrivileged());
        assertEquals("2099-01-01", new PrivilegeRepository().getExpireDate());

        server.accounts.setVip(user, 1, now - 60, "2000-01-01");
        refresh(repository);
        assertFalse(repository.isPrivileged());
    }

    @Test
    public void nonZeroCodeGivesNoData() throws Exception {
        String before = Account.getInstance().getUserName();
        Account.getInstance().updateUser("nobody", "1");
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
        assertNull(result[0]);
        Account.getInstance().updateUser(before, Account.getInstance().getUserType());
    }
}
