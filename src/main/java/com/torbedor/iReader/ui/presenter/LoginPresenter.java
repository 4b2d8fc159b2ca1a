/*
 * Reads the launch type from the fragment's arguments once, shows the matching form, and steers
 * the later submit, code and result branches by it. Each submit builds an account request
 * (PhoneLogin, PhoneBinder, AccountPWDChanger, SmsCodeRequest, ThirdAuthorManager). Its callbacks
 * show a toast and then either move to the next page or finish. Submits from the bind and
 * change-phone pages go to bindPhone instead of a login. A finished flow ends in finishWithResult,
 * which asks for the account's profile and closes the page with RESULT_OK. The get-code countdown
 * runs on the main looper and is stopped in onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.AccountPwdCallback;
import com.torbedor.iReader.account.BindingCallback;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PhoneBinder;
import com.torbedor.iReader.account.PhoneLogin;
import com.torbedor.iReader.account.SmsCodeCallback;
import com.torbedor.iReader.account.SmsCodeRequest;
import com.torbedor.iReader.account.UserInfoRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

/**
 * The login page's logic. Its argument "launchType" chooses the page: LAUNCH_LOGIN (the default: code and
 * password login, third-party sign-in), LAUNCH_BIND_PHONE, LAUNCH_CHANGE_PHONE (the account's number
 * first, then LAUNCH_CHANGE_PHONE_NEW for the new one) and LAUNCH_CHANGE_PWD (by a code to the account's
 * number, or by the old password).
 */
public class LoginPresenter extends FragmentPresenter<LoginFragment> {

    public static final String KEY_LAUNCH_TYPE = "launchType";
    public static final int LAUNCH_LOGIN = 0;
    public static final int LAUNCH_BIND_PHONE = 1;
    public static final int LAUNCH_CHANGE_PHONE = 2;
    public static final int LAUNCH_CHANGE_PHONE_NEW = 3;
    public static final int LAUNCH_CHANGE_PWD = 4;

    /** Seconds before another code may be asked for. */
    public static final int CODE_INTERVAL = 60;

    private int mLaunchType;
    private Countdown mCountdown;

    public LoginPresenter(LoginFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = mView.getArguments();
        // Missing arguments or a missing key mean LAUNCH_LOGIN, and any value not handled below
        // falls into the default branch too.
        mLaunchType = args == null ? LAUNCH_LOGIN : args.getInt(KEY_LAUNCH_TYPE, LAUNCH_LOGIN);
        String phone = Account.getInstance().getPhone();
        switch (mLaunchType) {
            case LAUNCH_BIND_PHONE:
                mView.showPhoneBindTip();
                break;
            case LAUNCH_CHANGE_PHONE:
                mView.showPhoneIdentify(phone);
                break;
            case LAUNCH_CHANGE_PHONE_NEW:
                mView.showPhoneBindLayout();
                break;
            case LAUNCH_CHANGE_PWD:
                mView.showChangePwdLayout(phone);
                break;
            default:
                mView.showLoginLayout();
                // Only the plain login form is given a number at the start.
                mView.fillPhoneNumber();
                break;
        }
        mCountdown = new Countdown() {
            @Override
            void show(boolean waiting, int seconds) {
                // Ticks are posted with a delay and may run after the page has gone, hence the
                // attached check.
                if (isViewAttached()) {
                    mView.setGetCodeState(waiting, !waiting, seconds + "s");
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is null if the page is destroyed before its view was created; stopping it
        // drops the pending tick.
        if (mCountdown != null) {
            mCountdown.stop();
        }
        // An after-login action that LoginLauncher registered is removed here, whether or not a
        // login happened.
        LoginLauncher.onLoginClosed();
    }

    /** A form's submit: the code (or password) for the number, as the page's launch type wants it. */
    public void loginByPassword(LoginType type, String number, String pwd, String extra) {
        // On the three phone pages the pwd argument carries the SMS code; the login type is not
        // used on this path.
        if (mLaunchType == LAUNCH_BIND_PHONE || mLaunchType == LAUNCH_CHANGE_PHONE || mLaunchType == LAUNCH_CHANGE_PHONE_NEW) {
            bindPhone(number, pwd);
            return;
        }
        // A password in the wrong format ends here, and no request is made.
        if (type == LoginType.Password && !AccountPWDChanger.checkPasswordFormat(pwd)) {
            return;
        }
        PhoneLogin login = new PhoneLogin();
        login.setCallback(new LoginCallback() {
            @Override
            public void onLoginStart() {
                mView.showProgressDialog(APP.getString(R.string.login_submit), null);
            }

            @Override
            public void onLoginFinish(boolean success, String pcodeSid, int code, String msg, String userName,
                                      boolean newUser, boolean noPhone) {
                mView.hideProgressDialog();
                if (!success) {
                    APP.showToast(TextUtils.isEmpty(msg) ? AppConstants.LOGIN_FAIL_TIP : msg);
                    // A failed code login switches the form to its code-failure layout; a failed
                    // password login only shows the toast.
                    if (type != LoginType.Password && isViewAttached()) {
                        mView.showCodeFailLayout();
                    }
                } else if (mLaunchType == LAUNCH_CHANGE_PWD) {
                    mView.replaceFragment(mView, LoginSetpwdFragment.newInstance(pcodeSid, false));
                } else {
                    APP.showToast(AppConstants.LOGIN_SUCCESS_TIP);
                    finishWithResult();
                }
            }
        });
        // The login's second argument is the code and its third the password, so only one of them
        // is ever passed.
        if (type == LoginType.Password) {
            login.login(number, null, pwd);
        } else {
            login.login(number, pwd, null);
        }
    }

    private void bindPhone(final String number, String code) {
        PhoneBinder binder = new PhoneBinder();
        // CHANGE_PHONE checks the current number (changeOriginMode), CHANGE_PHONE_NEW sets the new
        // one (changeNewMode), and any other type binds (bindMode).
        binder.setMode(mLaunchType == LAUNCH_CHANGE_PHONE ? PhoneBinder.changeOriginMode
                : mLaunchType == LAUNCH_CHANGE_PHONE_NEW ? PhoneBinder.changeNewMode : PhoneBinder.bindMode);
        binder.setCallback(new PhoneBinder.PhoneBindCallback() {
            @Override
            public void onResult(boolean isSuccess, String msg) {
                if (!isSuccess) {
                    APP.showToast(TextUtils.isEmpty(msg) ? APP.getString(R.string.tip_net_error) : msg);
                } else if (mLaunchType == LAUNCH_CHANGE_PHONE) {
                    Bundle args = new Bundle();
                    args.putInt(KEY_LAUNCH_TYPE, LAUNCH_CHANGE_PHONE_NEW);
                    mView.replaceFragment(mView, LoginFragment.newInstance(args));
                } else {
                    // The new number is stored locally before the profile request in
                    // finishWithResult.
                    Account.getInstance().setPhone(number);
                    APP.showToast(R.string.account_bind_success);
                    finishWithResult();
                }
            }
        });
        binder.bindPhone(number, code);
    }

    public void requestSmsCode(String number, int sendType) {
        // The flag follows the page: TYPE_2 for login, TYPE_4 for a password change, TYPE_3 for
        // binding or changing a phone.
        requestSmsCode(number, sendType, mLaunchType == LAUNCH_LOGIN ? SmsCodeRequest.RequestKeys.TYPE_2
                : mLaunchType == LAUNCH_CHANGE_PWD ? SmsCodeRequest.RequestKeys.TYPE_4 : SmsCodeRequest.RequestKeys.TYPE_3,
                mCountdown, new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            mView.showCodeFailLayout();
                        }
                    }
                });
    }

    /**
     * Asks for a code; a sent code shows how many more may be asked for today and counts down to the next.
     * A refusal shows the server's message (counting down what it says is left); onFail runs on a failure.
     */
    static void requestSmsCode(String number, int sendType, String flag, final Countdown countdown, final Runnable onFail) {
        SmsCodeRequest request = new SmsCodeRequest();
        request.setCallback(new SmsCodeCallback() {
            @Override
            public void onRequestStart() {
                // The countdown starts at 60 as soon as the request goes out, so the button stays
                // locked while the request runs.
                countdown.start(CODE_INTERVAL);
            }

            @Override
            public void onRequestFinish(boolean success, int code, String msg, int type, int seconds) {
                if (success) {
                    APP.showToast(APP.getResources().getString(R.string.login_code_sent, seconds));
                    return;
                }
                // A code of -1 restarts the count at 0, which unlocks the button at once;
                // otherwise it restarts from the server's seconds, for example 30 down to 0.
                countdown.start(code == -1 ? 0 : seconds);
                // A code of -1 or an empty message shows the network-error text instead of the
                // server's message.
                APP.showToast(code == -1 || TextUtils.isEmpty(msg) ? APP.getString(R.string.tip_net_error) : msg);
                onFail.run();
            }
        });
        request.requestSmsCode(number, sendType, flag);
    }

    public void loginByPlatform(OnUiPlatformClickListener.Platform platform) {
        ThirdAuthorManager.login(mView.getActivity(), platform.name(), new BindingCallback() {
            @Override
            public void onBindingStart() {
                mView.showProgressDialog(APP.getString(R.string.login_submit), null);
            }

            @Override
            public void onBindingResult(boolean success, int errno, String errorMsg) {
                mView.hideProgressDialog();
                if (success) {
                    APP.showToast(AppConstants.LOGIN_SUCCESS_TIP);
                    finishWithResult();
                } else {
                    APP.showToast(TextUtils.isEmpty(errorMsg) ? AppConstants.LOGIN_FAIL_TIP : errorMsg);
                }
            }

            @Override
            public void onBindingCancel() {
                // A cancel only hides the progress dialog and shows no toast.
                mView.hideProgressDialog();
            }
        });
    }

    public void changePassword(String oldPwd, String newPwd) {
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setCallback(new AccountPwdCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int errorCode, String errorMsg) {
                // onStart is empty, so this flow shows no progress dialog.
                if (success) {
                    APP.showToast(R.string.account_pwd_change_success);
                    finishWithResult();
                } else {
                    APP.showToast(TextUtils.isEmpty(errorMsg) ? APP.getString(R.string.tip_net_error) : errorMsg);
                }
            }
        });
        changer.changePasswordByOldPwd(oldPwd, newPwd);
    }

    public void onForgetPassword() {
        if (mView.getCoverFragmentManager() != null) {
            // The page is started with request code 0, and nothing opens if there is no
            // cover-fragment manager.
            mView.getCoverFragmentManager().startFragmentForResult(new LoginForgetpwdFragment(), 0);
        }
    }

    public void showAgreement() {
        EntranceHelper.openUrl(mView.getActivity(), URL.URL_BASE_PHP + "/zyuc/agreement.html", "");
    }

    public void showPrivacy() {
        EntranceHelper.openUrl(mView.getActivity(), URL.URL_BASE_PHP + "/zyuc/privacy.html", "");
    }

    public void onPhoneLostClick() {
        APP.showToast(R.string.login_phone_lost_tip);
    }

    public void navigateBack() {
        mView.finish();
    }

    public boolean handleBackPress() {
        // The presenter never consumes the back press.
        return false;
    }

    /** The account changed: its profile (nick, avatar, bound phone and platforms) comes from the server. */
    private void finishWithResult() {
        // The profile request runs on its own; the page closes without waiting for its reply.
        new UserInfoRequest().requestAccountInfo();
        close(mView);
    }

    /** Counts the get-code button down a second at a time on the main thread. */
    abstract static class Countdown implements Runnable {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private int mLeft;

        /**
         * Removing the queued tick first stops two overlapping starts from counting twice as fast;
         * the first value shows at once.
         */
        void start(int seconds) {
            mHandler.removeCallbacks(this);
            mLeft = seconds;
            run();
        }

        void stop() {
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // For start(3) the view shows 3, 2 and 1 as waiting a second apart, then 0 as not
            // waiting, and no further tick is posted.
            show(mLeft > 0, mLeft);
            if (mLeft > 0) {
                mLeft--;
                mHandler.postDelayed(this, 1000);
            }
        }

        abstract void show(boolean waiting, int seconds);
    }

    /** Leaves a page whose flow is done, with RESULT_OK for the page (and the activity) that opened it. */
    static void close(BaseFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // The activity is null once the fragment is detached; in that case only the fragment's
            // result, which has no data, is set.
            activity.setResult(Activity.RESULT_OK);
        }
        fragment.setResult(Activity.RESULT_OK, null);
        fragment.finish();
    }
}
