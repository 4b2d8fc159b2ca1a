/*
 * Sends the typed password to AccountPWDChanger, choosing a reset or a change from the fragment's
 * arguments, and reports the result with a toast, handing the page to LoginPresenter.close on
 * success.
 */
package com.torbedor.iReader.ui.presenter;

import android.text.TextUtils;

import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.AccountPwdCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.vellelor.iReader.shiguang.R;

/**
 * The new password after a code: a forgotten one is reset by the code's verification id ("pcodeSid"),
 * otherwise the signed-in user's is changed by it.
 */
public class SetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> {

    public SetPwdPresenter(LoginSetpwdFragment view) {
        super(view);
    }

    public void submitPassword(String pwd) {
        // Expects the fragment to have arguments; the same sid is passed on both paths.
        String sid = mView.getArguments().getString("pcodeSid");
        boolean forget = mView.getArguments().getBoolean("isForgetPwd");
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setCallback(new AccountPwdCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int errorCode, String errorMsg) {
                if (success) {
                    APP.showToast(R.string.account_pwd_set_success);
                    LoginPresenter.close(mView);
                } else {
                    // A server message is shown as it is; an empty one falls back to the generic
                    // network-error text.
                    APP.showToast(TextUtils.isEmpty(errorMsg) ? APP.getString(R.string.tip_net_error) : errorMsg);
                }
            }
        });
        if (forget) {
            changer.resetPasswordByPcodeSid(sid, pwd);
        } else {
            changer.changePasswordBySid(sid, pwd);
        }
    }

    public void onBackClick() {
        mView.finish();
    }
}
