/*
 * Shows the forgot-password form: a LoginViewPcode in forget-password mode whose submit and
 * send-code events go to the presenter. The public setters below update the code field and the
 * state of its get-code control. The presenter is created in onAttach, before onCreateView wires
 * up the listeners that call it.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginForgetpwdPresenter;

/**
 * 忘记密码界面
 */
public class LoginForgetpwdFragment extends BaseFragment<LoginForgetpwdPresenter> {

	private View rootView;

	private LoginViewPcode loginView;

	private LoginListener loginListener = new LoginListener() {
		@Override
		public void onLogin(LoginType type, String name, String pwd) {
			// The type passed in by the view is ignored, so every submit uses LoginType.Forget.
			mPresenter.login(LoginType.Forget, name, pwd);
		}
	};

	private PcodeListener pcodeListener = new PcodeListener() {

		@Override
		public void onSendCode(String phonenum, int codetype) {
			// 获取验证码
			mPresenter.sendCode(phonenum, codetype, "1");
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A new presenter is created on each attach, replacing any earlier one.
		setPresenter(new LoginForgetpwdPresenter(this));
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.account_forgetpwd, null);
		loginView = (LoginViewPcode) rootView.findViewById(R.id.login_view);
		loginView.setLoginListener(loginListener);
		loginView.setPcodeListener(pcodeListener);
		loginView.setSubmitName("提交");
		// The listeners and submit label are set before the view is switched into forget-password
		// mode.
		loginView.initForgetPwdMode();
		return rootView;
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("忘记密码");
	}

	@Override
	public void onNavigationClick(View view) {
		mPresenter.goBack();
	}

	/**
	 * 设置验证码
	 */
	public void setSmsCode(String pcode) {
		loginView.setSMSCode(pcode);

		// Once a code arrives, the get-code control is set to enabled with empty text, and the
		// view is then told that the field is filled.
		loginView.setGetCode(false, true, "");
		loginView.onSmsCodeFilled();
	}

	/**
	 * 显示请求失败
	 */
	public void showCodeFailed() {

		loginView.setCodeFailVisible(View.VISIBLE);
	}

	/**
	 * 设置获取验证码的状态
	 */
	public void setGetCodeState(boolean defaultFunc, boolean enabled, String text) {
		loginView.setGetCode(defaultFunc, enabled, text);
	}

	@Override
	protected boolean enableGesture() {
		return false;
	}

	@Override
	protected int onCreateAnimation(boolean isEnter) {
		// Entering uses a style resource and exiting uses an anim resource, so the return value
		// can be either kind of resource.
		return isEnter ? R.style.pushBottomInAnimation : R.anim.options_panel_exit;
	}
}
