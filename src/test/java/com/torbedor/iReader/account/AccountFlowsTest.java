/*
 * Exercises account flows against the shared StandInServer: WeChat sign-in and share answers,
 * Alipay share answers, QR login approval, open auth, session-token checks and the
 * reading-experience sync. setUp starts the server, grants the required permissions and logs out,
 * so each test begins signed out. WeChat and Alipay answers are simulated by writing their SDK
 * responses into bundles and starting the app's entry activities with them. signInByPhone is
 * public and static so other tests can get a signed-in account. waitFor alternates idling the main
 * looper with short sleeps, so work posted from other threads runs before the condition is checked
 * again.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.BookNotePresenter;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginFragmentTest;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.shiguang.apshare.ShareEntryActivity;
import com.vellelor.iReader.shiguang.wxapi.WXEntryActivity;

import ct.PermissionChecker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

import server.AccountLogins;
import server.StandInServer;

/** WeChat sign-in and share answers, Alipay's share answer, QR login, the reading-experience sync, open auth, the session token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountFlowsTest {
    /**
     * Tests read server.accounts.logins to get the codes and QR state the server issued.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // Logging out here keeps a session from one test from carrying into the next.
        Account.getInstance().logout();
    }

    /**
     * Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds; the final call is asserted,
     * so a timeout fails instead of returning quietly.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Signs in with a code to the phone, as the login page does it. */
    public static void signInByPhone(StandInServer server, String phone) throws Exception {
        // Moving the server's clock on by the code interval lets a repeat request for the same
        // phone, as in the experience test, fall outside that interval.
        server.accounts.logins.passTime(AccountLogins.CODE_INTERVAL);
        // A one-element array lets the anonymous callback set a value the lambda below can read.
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
        request.requestSmsCode(phone, SmsCodeRequest.TYPE_SMS, SmsCodeRequest.RequestKeys.TYPE_2);
        // If the code request fails, sent stays false and waitFor fails after its rounds.
        waitFor(() -> sent[0]);
        // The server's last code for this phone is the one a user would type in.
        new PhoneLogin().login(phone, server.accounts.logins.lastCode(phone), null);
        waitFor(PluginRely::isLoginSuccess);
    }

    /** What the WeChat app does with its answer: the SDK's message to the app's WXEntryActivity. */
    private WXEntryActivity answerFromWeChat(BaseResp resp) {
        // toBundle writes the response fields the entry activity reads back from the intent.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The package, class and content address the message to this app's WXEntryActivity with
        // the app's WeChat id, as the SDK does for real answers.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + BookNotePresenter.WX_APP_ID;
        args.bundle = bundle;
        // send returns true once it has started the intent; Robolectric records it, and the next
        // line takes it back.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // WeChat marks its own messages.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup runs create, start and resume, so the entry activity handles the answer before
        // this returns.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private ShareEntryActivity answerFromAlipay(int errCode) {
        // Alipay's share SDK has its own BaseResp; only errCode is set, which picks the toast.
        com.alipay.share.sdk.openapi.BaseResp resp = new com.alipay.share.sdk.openapi.BaseResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Unlike WeChat, the Alipay answer goes straight to ShareEntryActivity as extras, with no
        // SDK send.
        Intent intent = new Intent(app, ShareEntryActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(ShareEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatSignInAndShareAnswers() throws Exception {
        // The user name on the mine tab opens the LoginFragment, whose WeChat button leaves the
        // app waiting for the auth answer.
        ActivityBookShelf shelf = LoginFragmentTest.openMineTab();
        shelf.findViewById(R.id.mine_head_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) shelf.getCoverFragmentManager().getTopFragment();
        login.getView().findViewById(R.id.account_block_threeplatform_weixin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The user approves in WeChat, which answers with an auth code.
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        // nanoTime makes the code differ between runs against the shared server.
        auth.code = "wxcode" + System.nanoTime();
        WXEntryActivity entry = answerFromWeChat(auth);
        // The entry activity finishes itself after passing the answer on.
        assertTrue(entry.isFinishing());
        waitFor(PluginRely::isLoginSuccess);
        // A successful login closes the cover fragment, leaving no top fragment.
        waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() == null);
        // The profile that follows the login: WeChat is bound.
        waitFor(() -> "1".equals(Account.getInstance().getBindWechat()));

        // WeChat's answers to shares, then Alipay's.
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(answerFromWeChat(share).isFinishing());
        assertEquals(APP.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // The same response object is reused with a new errCode; each answerFromWeChat call builds
        // a fresh bundle, so the earlier answer is unaffected.
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(share);
        assertEquals(APP.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        // errCode 0 gives the errcode_success toast, and -4 gives errcode_deny.
        assertTrue(answerFromAlipay(0).isFinishing());
        assertEquals(APP.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
        answerFromAlipay(-4);
        assertEquals(APP.getString(R.string.errcode_deny), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrLoginWithTheServersCode() throws Exception {
        signInByPhone(server, "13800000028");
        // issueQrCode returns the JSON a login QR would hold; parseSnCode turns it into the
        // params, including sn.
        String qr = server.accounts.logins.issueQrCode();
        HashMap<String, String> params = QrLoginHelper.parseSnCode(new JSONObject(qr));
        final int[] status = new int[1];
        // status stays 0 until the helper reports; 1 is the value taken as approved.
        new QrLoginHelper(params).startQrLogin(s -> status[0] = s);
        waitFor(() -> status[0] != 0);
        assertEquals(1, status[0]);
        // The server records which user approved the sn, and that must be the signed-in user.
        assertEquals(Account.getInstance().getUserName(), server.accounts.logins.qrApprovedBy(params.get("sn")));
    }

    @Test
    public void openAuthTokenAndCodeForAnAppId() throws Exception {
        signInByPhone(server, "13800000031");
        final AuthToken[] result = new AuthToken[1];
        // authorize hands back the token through the callback; result stays null until then.
        new AuthOpenClient().authorize("app1", "com.example.app", "hash", (ok, code, token, msg) -> {
            assertTrue(ok);
            result[0] = token;
        });
        waitFor(() -> result[0] != null);
        assertFalse(result[0].getAccessToken().isEmpty());
        assertFalse(result[0].getOpenUid().isEmpty());

        final String[] code = new String[1];
        // fetchAuthCode returns its code directly, so it runs on its own thread while waitFor
        // keeps the main looper turning until that thread ends.
        Thread t = new Thread(() -> code[0] = new AuthCodeFetcher().fetchAuthCode("app1", "com.example.app", "hash"));
        t.start();
        waitFor(() -> !t.isAlive());
        assertNotNull(code[0]);

        // Without a session (signed out) the server refuses.
        Account.getInstance().logout();
        final boolean[] refused = new boolean[1];
        // Signed out, the callback must report not ok, and refused records that.
        new AuthOpenClient().authorize("app1", "com.example.app", "hash", (ok, c, token, msg) -> refused[0] = !ok);
        waitFor(() -> refused[0]);
    }

    @Test
    public void aSessionTokenIsTakenOnlyFromTheKeysHolderForThisDevice() throws Exception {
        signInByPhone(server, "13800000040");
        assertTrue(Account.getInstance().hasSession());
        // The saved token JSON is under "AT"; the current public key is kept so it can be put
        // back.
        String token = com.torbedor.iReader.DB.SPHelper.getInstance().getString("AT", "");
        String key = AppDgConfig.publicKey;
        // publicKey is a static field other tests read, so the finally block restores it even when
        // an assertion fails.
        try {
            // Read with the app's fixed key, whose private half the stand-in lacks: refused.
            Account.getInstance().logout();
            AppDgConfig.publicKey = Account.PUBLIC_KEY;
            Account.getInstance().loadTokenJson(token, false);
            assertFalse(Account.getInstance().hasSession());
            // The key is restored before the device check, so that check can only fail on the
            // model.
            AppDgConfig.publicKey = key;
            // Issued for another device: refused and forgotten.
            String model = DeviceInfor.mModelNumber;
            // The same token is loaded while the device's model reads differently.
            DeviceInfor.mModelNumber = "another phone";
            Account.getInstance().loadTokenJson(token, false);
            DeviceInfor.mModelNumber = model;
            assertFalse(Account.getInstance().hasSession());
            // The refused token is also cleared from preferences.
            assertEquals("", com.torbedor.iReader.DB.SPHelper.getInstance().getString("AT", ""));
            // With the model restored, the token kept in the local variable loads again and gives
            // a session, even though preferences were cleared.
            Account.getInstance().loadTokenJson(token, false);
            assertTrue(Account.getInstance().hasSession());
        } finally {
            AppDgConfig.publicKey = key;
        }
    }

    /** The program's start, as the launcher starts it. */
    private void startApp() throws Exception {
        // A MAIN/LAUNCHER intent starts WelcomeActivity the way the launcher does.
        Activity welcome = Robolectric.buildActivity(com.vellelor.iReader.ui.activity.WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The welcome screen starting its next activity marks the end of its startup work,
        // including the sync.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
    }

    @Test
    public void theLoginAndTheStartSyncTheReadingExperience() throws Exception {
        final AccountExperienceResp[] last = new AccountExperienceResp[1];
        // The listener keeps only the latest experience answer, which the assertions read.
        ExperienceUploader.getInstance().setListener(new ExperienceListener() {
            @Override
            public void onExperience(AccountExperienceResp experience) {
                last[0] = experience;
            }

            @Override
            public void onStatus(int status) {
            }
        });
        startApp();
        signInByPhone(server, "13800000030");
        String user = Account.getInstance().getUserName();
        assertEquals(0, last[0].experience);

        // Some reading; the next login (the last sync long ago) uploads it and gets what the server counted.
        ExperienceOpenBookManager.getInstance().addRecord(user, "b1", "书一", 600);
        ExperienceOpenBookManager.getInstance().addRecord(user, "b2", "书二", 300);
        // A zero Exp_Syn_Date makes the last sync look long ago, so the next login uploads.
        com.torbedor.iReader.DB.SPHelperTemp.getInstance().setLong("Exp_Syn_Date", 0);
        Account.getInstance().logout();
        signInByPhone(server, "13800000030");
        waitFor(() -> last[0].experience != 0);
        assertEquals(15, last[0].experience);
        assertEquals(2, last[0].books);
        assertEquals(15, last[0].minutes);
        // Records the server has counted are removed locally.
        assertEquals(0, ExperienceOpenBookManager.getInstance().getRecords(user).length());
        assertFalse(ExperienceOpenBookManager.getInstance().getNextOrderId().isEmpty());

        // More reading, uploaded at the next start of the signed-in user.
        ExperienceOpenBookManager.getInstance().addRecord(user, "b3", "书三", 300);
        com.torbedor.iReader.DB.SPHelperTemp.getInstance().setLong("Exp_Syn_Date", 0);
        startApp();
        waitFor(() -> last[0].experience == 20);
        assertEquals(3, last[0].books);
        // Stopping the uploader keeps its listener from running into later tests.
        ExperienceUploader.getInstance().stop();
    }
}
