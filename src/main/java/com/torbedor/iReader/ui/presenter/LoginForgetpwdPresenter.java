/*
 * Recovers a forgotten password in two steps. sendCode asks LoginPresenter.requestSmsCode for an
 * SMS code and drives this page's countdown, which updates the get-code button. login then signs
 * in with the phone and that code through PhoneLogin, and on success it replaces this page with
 * LoginSetpwdFragment, passing the session id. A failed code request or sign-in puts the page back
 * into its code-failed state.
 */
package com.torbedor.iReader.ui.presenter;

import android.text.TextUtils;

import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PhoneLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;

/** The forgotten password: a code to the phone signs its user in, then the new password is set. */
public class LoginForgetpwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> {

    /**
     * The countdown's state is shown with its two flags always opposite and the seconds as a
     * label, so 42 waiting seconds show as "42s". Nothing is shown once the view is gone.
     */
    private final LoginPresenter.Countdown mCountdown = new LoginPresenter.Countdown() {
        @Override
        void show(boolean waiting, int seconds) {
            if (isViewAttached()) {
                mView.setGetCodeState(waiting, !waiting, seconds + "s");
            }
        }
    };

    public LoginForgetpwdPresenter(LoginForgetpwdFragment view) {
        super(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it does not keep ticking after the page is destroyed.
        mCountdown.stop();
    }

    public void sendCode(String phone, int sendType, String flag) {
        LoginPresenter.requestSmsCode(phone, sendType, flag, mCountdown, new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    mView.showCodeFailed();
                }
            }
        });
    }

    public void login(LoginType type, String phone, String code) {
        PhoneLogin login = new PhoneLogin();
        login.setCallback(new LoginCallback() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginFinish(boolean success, String pcodeSid, int errCode, String msg, String userName,
                                      boolean newUser, boolean noPhone) {
                if (success) {
                    // The session id from the code login goes to the set-password page together
                    // with true.
                    mView.replaceFragment(mView, LoginSetpwdFragment.newInstance(pcodeSid, true));
                } else {
                    // An empty server message falls back to the app's generic login-failure tip.
                    APP.showToast(TextUtils.isEmpty(msg) ? com.torbedor.iReader.app.AppConstants.LOGIN_FAIL_TIP : msg);
                    if (isViewAttached()) {
                        mView.showCodeFailed();
                    }
                }
            }
        });
        login.login(phone, code, null);
    }

    public void goBack() {
        mView.finish();
    }
}
