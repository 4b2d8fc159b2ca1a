/*
 * Runs a first start with no signed-in user. Opening the Mine tab creates a device account with a
 * k12_ name; Account counts that as logged in, but PluginRely does not, and the Mine header still
 * offers the login. SmsLogin then sends a text through the shadowed SmsManager, and the test
 * broadcasts its sent intent as a successful report. The test checks that no result comes while
 * the server lacks the text. Once the server receives the text from a phone number, the callback
 * reports success and the account takes that phone and the server's user for it.
 */
package com.torbedor.iReader.module.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.SmsLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.LoginFragmentTest;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

import server.StandInServer;

/** A first start registers the device's account; the upstream-SMS login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountStartTest {

    /**
     * Waits up to ms of real time, running what is queued on the main looper between 10 ms sleeps;
     * the final assert fails the test if the condition is still false.
     */
    static void waitFor(long ms, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.call(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void aFirstStartRegistersTheDeviceThenSmsSignsIn() throws Exception {
        StandInServer server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        ActivityBookShelf shelf = LoginFragmentTest.openMineTab();
        waitFor(10000, () -> Account.getInstance().isLoggedIn());
        String device = Account.getInstance().getUserName();
        assertTrue(device.startsWith("k12_"));
        // The device's account is no signed-in user.
        assertFalse(PluginRely.isLoginSuccess());
        assertTrue(LoginFragmentTest.shows(shelf.findViewById(R.id.me_head_view), APP.getString(R.string.mine_login_now)));

        // The upstream-SMS login: the phone sends the message; the server answers 30016 until it has it.
        final Object[] result = new Object[1];
        SmsLogin login = new SmsLogin();
        login.setCallback(new LoginCallback() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginFinish(boolean success, String pcodeSid, int code, String msg, String userName,
                                      boolean newUser, boolean noPhone) {
                result[0] = success;
            }
        });
        login.startSmsLogin();
        // The shadowed SmsManager keeps the last text sent; its destination, text and sent intent
        // stand in for what the radio would have received.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("12114", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("阅读#REG:"));
        // The radio reports the message sent.
        Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        // 3.5 s of real time plus an idle give the login time to ask the server. Because the
        // server does not have the text yet, the null check below shows the login does not finish
        // early.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, result[0]);
        // The server receives the text from this phone number, so the login's next query can
        // succeed.
        server.accounts.logins.receiveSms("13800000029", sms.getText());
        waitFor(15000, () -> result[0] != null);
        assertEquals(true, result[0]);
        assertTrue(PluginRely.isLoginSuccess());
        assertEquals("13800000029", Account.getInstance().getPhone());
        assertEquals(server.accounts.logins.userOfPhone("13800000029"), Account.getInstance().getUserName());
    }
}
