/*
 * Shows the set-password screen. newInstance stores the code session id and the forgot-password
 * flag as arguments, and onAttach creates a SetPwdPresenter. onCreateView then connects the submit
 * action of LoginViewSetPwd to the presenter. Back navigation is also handed to the presenter, the
 * swipe gesture is always off, and entering and leaving use their own animations.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.account.Login.model.LoginBehavior;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.SetPwdPresenter;

public class LoginSetpwdFragment extends BaseFragment<SetPwdPresenter> {

    /**
     * Passes the entered password to the presenter, which does the submission.
     */
    private LoginViewSetPwd.SubmitPwdListener submitPwdListener = new LoginViewSetPwd.SubmitPwdListener() {

        @Override
        public void onSubmitPwd(String pwd) {
            mPresenter.submitPassword(pwd);
        }
    };

    /**
     * @param pcodeSid       验证码
     * @param isForgetBundle 是否是找回密码页面跳转过来
     * @return 该 实例
     * @描述: 获取本页面实例
     */
    public static LoginSetpwdFragment newInstance(String pcodeSid, boolean isForgetBundle) {
        LoginSetpwdFragment f = new LoginSetpwdFragment();
        Bundle b = new Bundle();
        b.putString("pcodeSid", pcodeSid);
        // The isForgetBundle parameter is stored under the key "isForgetPwd".
        b.putBoolean("isForgetPwd", isForgetBundle);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new SetPwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        View view = layoutInflater.inflate(R.layout.account_main_setpwd, null);
        LoginViewSetPwd setPwdView = (LoginViewSetPwd) view.findViewById(R.id.setpwd);
        setPwdView.setOnClickSubmitPwdListener(submitPwdListener);
        // Reports change-password show type 1, where LoginFragment uses 2 for the phone-recovery
        // page.
        LoginBehavior.reportChangePasswordShow(1);
        return view;
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.onBackClick();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("设置密码");
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        // Entering returns a style resource and leaving returns an anim resource.
        return enter ?  R.style.pushBottomInAnimation :
                R.anim.options_panel_exit;
    }
}
