/*
 * Walks the login flows from the launcher to the Mine tab against the shared StandInServer. The
 * server's accounts.logins object lets the tests read issued codes, look up which user owns a
 * phone and move its clock. The static helpers are used by all four tests: openMineTab builds the
 * welcome and shelf activities, openLoginPage and openAccountPage put LoginFragment on the cover
 * stack, page picks the code or password form, askCode asks for and reads a fresh code, and
 * waitFor polls the main looper. Each test starts signed out, because setUp logs out before every
 * test.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.vellelor.iReader.shiguang.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.AccountLogins;
import server.StandInServer;

/** The login page from the Mine tab, codes, passwords, the forgotten password, phone binding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginFragmentTest {
    /**
     * Set again before each test; askCode reads issued codes through it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        // Grants every permission the app's checker requires up front, so the welcome screen does
        // not stop to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // Signing out first keeps a user from an earlier test out of the Mine header and the login
        // checks.
        Account.getInstance().logout();
    }

    /**
     * Polls done up to 1000 times, idling the main looper and sleeping 10 ms each round, so
     * background replies have about ten seconds to arrive.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Stops early once done is true; exceptions thrown by done pass straight to the test.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // done is called once more after the loop, so a condition still false after every round
        // fails as an assertion.
        assertTrue(done.call());
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the launcher to the main screen, with its Mine tab selected. */
    public static ActivityBookShelf openMineTab() throws Exception {
        // Builds the launcher intent the home screen would send, aimed at WelcomeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // The welcome screen starts the main screen later, so the test waits until a started
        // activity is queued.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // The shelf is built from the intent the welcome screen started, so its extras are the
        // ones the app itself set.
        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Selecting the Mine tab runs on the main looper, which is idled before returning.
        shelf.getTabView(ActivityBookShelf.TAB_MINE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shelf;
    }

    /** The Mine tab's header, tapped without a user: the login page. */
    static LoginFragment openLoginPage(ActivityBookShelf shelf) throws Exception {
        // Without a user the header tap opens LoginFragment; any other page fails the assert.
        shelf.findViewById(R.id.mine_head_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LoginFragment);
        return (LoginFragment) top;
    }

    /** An account page opened by the page router with its launch type. */
    static LoginFragment openAccountPage(ActivityBookShelf shelf, int launchType) {
        // The launch type in the arguments decides which account flow the page runs, such as
        // changing the password or the phone.
        Bundle args = new Bundle();
        args.putInt(LoginPresenter.KEY_LAUNCH_TYPE, launchType);
        // The router must accept the LoginFragment page URL, or the cast below would find some
        // other page.
        assertTrue(PluginRely.startActivityOrFragment(shelf, PluginLauncher.getPageUrl("LoginFragment"), args));
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginFragment) shelf.getCoverFragmentManager().getTopFragment();
    }

    /**
     * A negative index returns the whole page; otherwise it returns child index of login_content,
     * where 0 is the code form and 1 is the password form.
     */
    static View page(BaseFragment f, int index) {
        if (index < 0) {
            return f.getView();
        }
        return ((ViewGroup) f.getView().findViewById(R.id.login_content)).getChildAt(index);
    }

    /**
     * Sets the EditText with the given id on the page, with no looper idle.
     */
    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Clicks and then idles once, so any toast raised on the main thread is already recorded.
     */
    static void click(View page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals text; a text that
     * only contains it does not match.
     */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Views that are neither TextView nor ViewGroup never match.
        return false;
    }

    /** Asks for a code on the page's form and reads it as the phone's owner would. */
    String askCode(View form, String phone) throws Exception {
        // The code read before the request is compared with the new one, so a code left from an
        // earlier request cannot pass.
        String before = server.accounts.logins.lastCode(phone);
        type(form, R.id.login_phone, phone);
        // Clearing the toasts keeps an older sent toast from satisfying the wait.
        ShadowToast.reset();
        click(form, R.id.login_get_code);
        // The request goes to the server, so the wait is for the sent toast and not for the click.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("验证码已发送"));
        String code = server.accounts.logins.lastCode(phone);
        // An unchanged code means the server issued no new one, and the test fails there.
        assertFalse(code.equals(before));
        return code;
    }

    /**
     * Writes the activity's window to target/login/<name>.png after two seconds of main-looper
     * time.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        // View animations start at their first draw: a page that is leaving is drawn until its animation is over.
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so it needs a completed layout.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Each draw starts any animations that are waiting, and the idle lets them run out, so the
        // final frame shows the pages as they end up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clearing to transparent before the last draw keeps the earlier frames from showing where
        // the final views draw nothing.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        new File("target/login").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/login/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void codeLoginFromTheMineTab() throws Exception {
        ActivityBookShelf shelf = openMineTab();
        // Without a user, the header shows the mine_login_now text.
        assertTrue(shows(shelf.findViewById(R.id.me_head_view), APP.getString(R.string.mine_login_now)));
        LoginFragment login = openLoginPage(shelf);
        View form = page(login, 0);

        // An empty phone field: the code is not asked for.
        click(form, R.id.login_get_code);
        // An empty phone stops the request locally with the login_phone_empty toast.
        assertEquals(APP.getString(R.string.login_phone_empty), ShadowToast.getTextOfLatestToast());

        // Each test uses its own phone number, so per-phone state on the shared server does not
        // pass from one test to another.
        String phone = "13800000001";
        String code = askCode(form, phone);
        // The first request gives the sent toast that names the remaining count of 4.
        assertEquals("验证码已发送，今日还可获取4次", ShadowToast.getTextOfLatestToast());
        TextView getCode = (TextView) form.findViewById(R.id.login_get_code);
        // After a request the button counts down from 60s and stays disabled.
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        screenshot(shelf, "login-code");

        // A wrong code is refused with the server's message, and the voice code is offered.
        type(form, R.id.login_code, code.equals("000000") ? "111111" : "000000");
        // The code typed just above is 111111 when the real code is 000000 and 000000 otherwise,
        // so it never matches.
        click(form, R.id.login_submit);
        waitForToast("验证码错误");
        assertFalse(PluginRely.isLoginSuccess());
        // The failed check makes the login_code_fail view visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_code_fail).getVisibility());

        type(form, R.id.login_code, code);
        click(form, R.id.login_submit);
        waitFor(PluginRely::isLoginSuccess);
        // A successful login closes the login page, so nothing is left on the cover stack.
        waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() == null);
        assertEquals(phone, Account.getInstance().getPhone());
        assertTrue(Account.getInstance().hasSession());
        waitFor(() -> shows(shelf.findViewById(R.id.me_head_view), "手机用户0001"));
        // The header shows the server's user id for this phone after the ID： label.
        assertTrue(shows(shelf.findViewById(R.id.me_head_view), "ID：" + server.accounts.logins.userOfPhone(phone)));

        // Signing out: the keys go, the header asks to log in again.
        Account.getInstance().logout();
        // logout clears the login state at once; the header catches up on the main looper.
        assertFalse(PluginRely.isLoginSuccess());
        waitFor(() -> shows(shelf.findViewById(R.id.me_head_view), APP.getString(R.string.mine_login_now)));
    }

    @Test
    public void codesAreAskedForOnlyAfterTheInterval() throws Exception {
        ActivityBookShelf shelf = openMineTab();
        View form = page(openLoginPage(shelf), 0);
        String first = askCode(form, "13800000002");
        // The button's countdown ends; the server still refuses until its interval has passed, and
        // the button counts down what it says is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView getCode = (TextView) form.findViewById(R.id.login_get_code);
        // The button's own countdown is over, so it is enabled again.
        assertTrue(getCode.isEnabled());
        click(form, R.id.login_get_code);
        // The server refuses the request as too frequent, and the button counts down again with
        // the time the server says is left.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("获取验证码太频繁"));
        assertFalse(getCode.isEnabled());
        // The refused request issued no code, so the stored code is still the first one.
        assertEquals(first, server.accounts.logins.lastCode("13800000002"));
    }

    @Test
    public void forgottenPasswordThenPasswordLoginAndChange() throws Exception {
        // No account exists for this phone until the forgotten-password flow creates one.
        String phone = "13800000003";
        ActivityBookShelf shelf = openMineTab();
        LoginFragment login = openLoginPage(shelf);
        // Switching the login type shows the password form as child 1 of login_content.
        click(login.getView(), R.id.account_main_switchlogintype);
        View pwdForm = page(login, 1);
        screenshot(shelf, "login-password");

        // A password that breaks the rule is refused before anything is sent.
        type(pwdForm, R.id.login_phone, phone);
        // abc breaks the password rule, so the check fails before any request is sent.
        type(pwdForm, R.id.login_password, "abc");
        click(pwdForm, R.id.login_submit);
        assertEquals(APP.getString(R.string.login_pwd_format_error), ShadowToast.getTextOfLatestToast());
        // The server knows no user for the phone, so nothing reached it.
        assertNull(server.accounts.logins.userOfPhone(phone));

        // Forgotten: a code to the phone, then the new password.
        click(pwdForm, R.id.login_forget_password);
        // The forgotten-password link opens LoginForgetpwdFragment on top of the login page.
        BaseFragment forget = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(forget instanceof LoginForgetpwdFragment);
        screenshot(shelf, "forget-password");
        View form = forget.getView().findViewById(R.id.login_view);
        // The code form sits under login_view on this page; askCode fills the phone, asks for the
        // code and reads it.
        type(form, R.id.login_code, askCode(form, phone));
        click(form, R.id.login_submit);
        // A correct code leads to the page that sets the password.
        waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() instanceof LoginSetpwdFragment);
        View setPwd = shelf.getCoverFragmentManager().getTopFragment().getView();
        type(setPwd, R.id.login_password, "abc123");
        click(setPwd, R.id.login_submit);
        waitForToast(APP.getString(R.string.account_pwd_set_success));
        // Setting the password also signs the user in.
        assertTrue(PluginRely.isLoginSuccess());

        // Signed out, then in again with the new password.
        Account.getInstance().logout();
        // pwdForm belongs to the first login page and still holds the phone typed earlier, so only
        // the password is typed again.
        type(pwdForm, R.id.login_password, "abc124");
        click(pwdForm, R.id.login_submit);
        // A one-character change in the password is refused with the server's message.
        waitForToast("手机号或密码错误");
        type(pwdForm, R.id.login_password, "abc123");
        click(pwdForm, R.id.login_submit);
        waitFor(PluginRely::isLoginSuccess);
        // The account's user name is the server's user for the phone.
        assertEquals(server.accounts.logins.userOfPhone(phone), Account.getInstance().getUserName());

        // The password changed by the old one.
        LoginFragment change = openAccountPage(shelf, LoginPresenter.LAUNCH_CHANGE_PWD);
        // In change-password mode, child 1 is the form that asks for the old password.
        click(change.getView(), R.id.account_main_switchlogintype);
        View byOld = page(change, 1);
        type(byOld, R.id.login_old_password, "abc000");
        type(byOld, R.id.login_password, "xyz789");
        click(byOld, R.id.login_submit);
        // A wrong old password is refused with the server's message, and the new one is not saved.
        waitForToast("原密码错误");
        type(byOld, R.id.login_old_password, "abc123");
        click(byOld, R.id.login_submit);
        waitForToast(APP.getString(R.string.account_pwd_change_success));
        // After signing out, a new login page proves that xyz789 is now the password.
        Account.getInstance().logout();
        LoginFragment again = openLoginPage(shelf);
        click(again.getView(), R.id.account_main_switchlogintype);
        type(page(again, 1), R.id.login_phone, phone);
        type(page(again, 1), R.id.login_password, "xyz789");
        click(page(again, 1), R.id.login_submit);
        waitFor(PluginRely::isLoginSuccess);
    }

    @Test
    public void bindAPhoneThenChangeIt() throws Exception {
        ActivityBookShelf shelf = openMineTab();
        // A QQ user (the platform's sign-in stand-in approves) has no phone.
        click(openLoginPage(shelf).getView(), R.id.account_block_threeplatform_tencent_qq);
        // The QQ button signs in with no phone, as the empty phone below shows.
        waitFor(PluginRely::isLoginSuccess);
        waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() == null);
        assertEquals("", Account.getInstance().getPhone());
        String user = Account.getInstance().getUserName();

        // The bind page, as its own activity (LoginActivity, which holds the login fragment for other screens).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginPresenter.KEY_LAUNCH_TYPE, LoginPresenter.LAUNCH_BIND_PHONE);
        // LAUNCH_BIND_PHONE makes LoginActivity open the bind form, whose code form is
        // login_pcode.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View form = loginActivity.findViewById(R.id.login_pcode);
        screenshot(loginActivity, "bind-phone");
        String phone = "13800000004";
        type(form, R.id.login_code, askCode(form, phone));
        click(form, R.id.login_submit);
        waitForToast(APP.getString(R.string.account_bind_success));
        // Binding finishes the activity with RESULT_OK, and the account gets the phone.
        waitFor(loginActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        assertEquals(phone, Account.getInstance().getPhone());
        // The server now maps the phone to the QQ user.
        assertEquals(user, server.accounts.logins.userOfPhone(phone));

        // Changing it: the old phone's code, then the new phone's (a minute later: another code for it may be had).
        server.accounts.logins.passTime(AccountLogins.CODE_INTERVAL);
        // passTime above moves the server's clock by CODE_INTERVAL, so a second code for the phone
        // bound a moment ago is not refused as too frequent.
        LoginFragment identify = openAccountPage(shelf, LoginPresenter.LAUNCH_CHANGE_PHONE);
        form = identify.getView().findViewById(R.id.login_pcode);
        // The change-phone page fills in the bound phone and locks the field, so the code goes to
        // that phone.
        assertEquals(phone, ((EditText) form.findViewById(R.id.login_phone)).getText().toString());
        assertFalse(form.findViewById(R.id.login_phone).isEnabled());
        type(form, R.id.login_code, askCode(form, phone));
        click(form, R.id.login_submit);
        // The old phone's code passes when a new LoginFragment, and not identify itself, is on
        // top.
        waitFor(() -> shelf.getCoverFragmentManager().getTopFragment() != identify
                && shelf.getCoverFragmentManager().getTopFragment() instanceof LoginFragment);
        form = shelf.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.login_pcode);
        String newPhone = "13800000005";
        // The second step asks for a code for the new phone and binds it to the same user.
        type(form, R.id.login_code, askCode(form, newPhone));
        click(form, R.id.login_submit);
        waitForToast(APP.getString(R.string.account_bind_success));
        assertEquals(newPhone, Account.getInstance().getPhone());
        assertEquals(user, server.accounts.logins.userOfPhone(newPhone));
        // The old phone is no longer linked to any user.
        assertNull(server.accounts.logins.userOfPhone(phone));
    }
}
