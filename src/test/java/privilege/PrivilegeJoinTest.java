package privilege;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The ad-free status reaches PrivilegeManager at the start, at a login and with the Mine tab's info. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeJoinTest {

    @Test
    public void theStatusArrivesAtTheStartFollowsTheUserAndTheMineTab() throws Exception {
        StandInServer server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        String user = PrivilegeTest.registeredUser();
        String type = Account.getInstance().getUserType();
        // Expiry is one hour from now, in seconds.
        server.accounts.setVip(user, 1, System.currentTimeMillis() / 1000 + 3600, "2099-01-01");
        PrivilegeManager manager = PrivilegeManager.getInstance();
        // Before the start the manager does not report the privilege.
        assertFalse(manager.isAvailable(true));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The start alone fetches the status; no refresh is called.
        PrivilegeTest.waitFor(() -> manager.isAvailable(true));

        // Another user signs in: the first one's status goes; signing back in fetches it again.
        Account.getInstance().updateUser("nobody", "1");
        assertFalse(manager.isAvailable(true));
        // (one request at a time: the one for that user comes back first)
        Thread.sleep(500);
        // Lets the answer for "nobody" arrive before switching back, so it is not taken for the
        // real user's.
        shadowOf(Looper.getMainLooper()).idle();
        // The type was read before the switch, so the original user is restored unchanged.
        Account.getInstance().updateUser(user, type);
        PrivilegeTest.waitFor(() -> manager.isAvailable(true));

        // The privilege ends on the server; the Mine tab's info brings that in.
        server.accounts.setVip(user, 0, 0, "");
        // The shelf is the activity the welcome screen starts; it is built from that intent.
        PrivilegeTest.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        shelf.selectTab(ActivityBookShelf.TAB_MINE);
        PrivilegeTest.waitFor(() -> !manager.isAvailable(true));
    }
}
