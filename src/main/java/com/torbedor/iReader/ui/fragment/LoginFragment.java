/*
 * Runs several account screens from one fragment: the LoginPresenter created in onAttach calls one
 * of the public show methods, and each of them fills the single ViewStub in account_main with a
 * different layout. Login and change-password modes put two views into a pager that cannot be
 * swiped, and a text link moves between them. Phone-bind and phone-identify modes use one code
 * view taken from the layout. The listener fields pass user actions to the presenter, which calls
 * back into methods such as setGetCodeState or onSmsCodeFilled. A ViewStub can be inflated only
 * once, so only one show method can run per view.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginBehavior;
import com.torbedor.iReader.account.Login.ui.ChangePwdListener;
import com.torbedor.iReader.account.Login.ui.ForgetPasswordListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.PhoneNumberUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment<LoginPresenter> {

    private View rootView;
    private ZYViewPager contentPager;
    private TextView switchLoginType;
    private LoginViewPcode pcodeView;
    private LoginViewPassword passwordView;
    private LoginViewChangePwdByPwd changePwdView;
    private ImageView weixinView, sinaView, qqView;
    private TextView newDeviceTip;
    private TextView newDeviceVerifyTip;
    private TextView phoneLostView;
    private LinearLayout bottomLayout;
    private RelativeLayout threePlatformLayout;

    /**
     * Also used as the pager index passed to setCurrentItem: 0 (TAB_LOGIN) selects the SMS-code
     * page at index 0, and 1 (TAB_PCODE) selects the password page at index 1.
     */
    private int currentTab;
    public final static int TAB_LOGIN = 0;
    public final static int TAB_PCODE = 1;

    /**
     * Returned by enableGesture; it starts false and only showPhoneIdentify and showPhoneBindTip
     * set it to true.
     */
    private boolean gestureEnabled = false;

    /**
     * Shared by the code view and the password view, so both login paths reach loginByPassword
     * with an empty string as the last argument.
     */
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType type, String number, String pwd) {
            mPresenter.loginByPassword(type, number, pwd, "");
        }
    };
    private ForgetPasswordListener forgetPasswordListener = new ForgetPasswordListener() {
        @Override
        public void onForgetPassword() {
            mPresenter.onForgetPassword();
        }
    };
    /**
     * Passes the number and the lastTime value from the code view straight to the presenter, which
     * starts the SMS request.
     */
    private PcodeListener pcodeListener = new PcodeListener() {
        @Override
        public void onRequestCode(String number, int lastTime) {
            mPresenter.requestSmsCode(number, lastTime);
        }
    };

    /**
     * One listener serves all three platform icons and tells them apart by comparing the clicked
     * view with the stored fields; a click from any other view does nothing.
     */
    private View.OnClickListener platformClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == weixinView) {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.weixin);
            } else if (v == qqView) {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.qq);
            } else if (v == sinaView) {
                mPresenter.loginByPlatform(OnUiPlatformClickListener.Platform.sina);
            }
        }
    };

    private ChangePwdListener changePwdListener = new ChangePwdListener() {

        @Override
        public void onChangePwd(String oldPwd, String newPwd) {
            mPresenter.changePassword(oldPwd, newPwd);
        }
    };


    /**
     * @param bundle 需要传递的参数对象
     * @return 该 实例
     * @描述: 获取本页面实例
     */
    public static LoginFragment newInstance(Bundle bundle) {
        // The caller's bundle is copied into a new Bundle, so keys the caller adds later do not
        // reach the arguments; with a null bundle no arguments are set.
        LoginFragment f = new LoginFragment();
        if (bundle != null) {
            Bundle b = new Bundle();
            b.putAll(bundle);
            f.setArguments(b);
        }
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is created on attach, so mPresenter exists before onCreateView and before
        // any listener can fire.
        setPresenter(new LoginPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        // Inflated without a parent, which is why InflateParams is suppressed; the fragment
        // machinery attaches the returned view.
        rootView = layoutInflater.inflate(R.layout.account_main, null);
        return rootView;
    }

    @Override
    public void onNavigationClick(View toolbarLayout) {
        mPresenter.navigateBack();
    }

    /**
     * 渲染登录界面
     */
    public void showLoginLayout() {
        // The title names code login because page 0, the code view, is the one shown first.
        mToolbar.setTitle(R.string.login_with_pcode);
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_login);
        stub.inflate();
        stub.requestFocus();
        // Both pages are built in code rather than found in the layout, so every listener is
        // attached below.
        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.setPresenter(mPresenter);
        passwordView = new LoginViewPassword(getActivity());
        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        // Swiping is off, so the page changes only through the switch link and the state restore.
        contentPager.setCanScroll(false);
        ArrayList<View> viewList = new ArrayList<View>();
        viewList.add(pcodeView);
        viewList.add(passwordView);
        contentPager.setAdapter(new LoginPagerAdapter(viewList));
        weixinView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_weixin);
        sinaView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_sina_weibo);
        qqView = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);
        weixinView.setOnClickListener(platformClickListener);
        sinaView.setOnClickListener(platformClickListener);
        qqView.setOnClickListener(platformClickListener);
        switchLoginType = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        passwordView.setLoginListener(loginListener);
        passwordView.setForgetPasswordListener(forgetPasswordListener);
        switchLoginType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: on page 0 the result is 1, so the pager moves to the password page and
                // the number typed in the code view is copied there.
                currentTab = contentPager.getCurrentItem() == 0 ? TAB_PCODE : TAB_LOGIN;
                contentPager.setCurrentItem(currentTab, true);
                if (pcodeView != null) {
                    String number = pcodeView.getPhoneNum();
                    setPasswordPhone(number);
                }
                updateBottomLayout();
                LoginBehavior.reportLoginShow(currentTab);
            }
        });
        // Passing true makes the listener use the login labels and title for each page.
        contentPager.setOnPageChangeListener(new PageChangeListener(true));
        switchLoginType.setText("账号密码登录");
        // The first show is reported with tab 0 because the pager opens on index 0.
        LoginBehavior.reportLoginShow(TAB_LOGIN);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        threePlatformLayout = (RelativeLayout) rootView.findViewById(R.id.threeplatform_layout);
        TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
        useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        useAgreement.getPaint().setAntiAlias(true);
        TextView privacyPolicy = (TextView) rootView.findViewById(R.id.privacyPolicy);
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        privacyPolicy.getPaint().setAntiAlias(true);
        useAgreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginBehavior.reportAgreementClick(currentTab);
                mPresenter.showAgreement();
            }
        });
        privacyPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginBehavior.reportPrivacyClick(currentTab);
                mPresenter.showPrivacy();
            }
        });
        // Runs after bottomLayout and threePlatformLayout are found, so the first visibility
        // matches currentTab.
        updateBottomLayout();
    }

    /**
     * 根据渠道、不同页面表现不同
     */
    public void updateBottomLayout() {
        // On special channels the bottom layout is hidden on both tabs; on tab 0 the platform
        // block is also pinned to the parent bottom with a 23dp margin. Tab 1 only changes
        // visibility, so the rule stays on the params after a switch.
        switch (currentTab) {
            case TAB_LOGIN:
                if (LoginBehavior.isSpecialChannel()) {
                    bottomLayout.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) threePlatformLayout
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = Util.dipToPixel2(getActivity(), 23);
                    threePlatformLayout.setLayoutParams(params);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            case TAB_PCODE:
                if (LoginBehavior.isSpecialChannel()) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 自动填充号码
     */
    public void fillPhoneNumber() {
        // Fills only when a device number is known, the code view exists and its field is still
        // empty, so text the user typed is never replaced.
        String localPhoneNumber = PhoneNumberUtil.getPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(localPhoneNumber) && pcodeView != null
                && TextUtils.isEmpty(pcodeView.getPhoneNum())) {
            pcodeView.setPhoneNum(localPhoneNumber);
        }
    }

    /**
     * 渲染修改密码界面
     */
    public void showChangePwdLayout(String number) {
        // Page 0 is the code view in change-password mode, filled with the given number; page 1
        // changes the password by checking the old one.
        mToolbar.setTitle("修改密码");
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_changepwd);
        stub.inflate();
        stub.requestFocus();
        pcodeView = new LoginViewPcode(getActivity());
        changePwdView = new LoginViewChangePwdByPwd(getActivity());
        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        contentPager.setCanScroll(false);
        ArrayList<View> viewList = new ArrayList<View>();
        viewList.add(pcodeView);
        viewList.add(changePwdView);
        contentPager.setAdapter(new LoginPagerAdapter(viewList));
        switchLoginType = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
        pcodeView.setPhoneNum(number);
        pcodeView.enterChangePwdMode();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        changePwdView.setListener(changePwdListener);
        switchLoginType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1 without updating currentTab or the bottom layout, which
                // this mode does not use.
                contentPager.setCurrentItem(contentPager.getCurrentItem() == 0 ? 1 : 0, true);
            }
        });
        // Passing false makes the listener use the change-password labels and report the page-1
        // show.
        contentPager.setOnPageChangeListener(new PageChangeListener(false));
        switchLoginType.setText("通过验证原密码修改");
    }


    /**
     * 渲染绑定手机号界面
     */
    public void showPhoneBindLayout() {
        mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
        stub.setLayoutResource(R.layout.account_main_bindphone);
        stub.inflate();
        // The code view comes from the inflated layout and no pager is created, so contentPager
        // stays null here; showCodeFailLayout and onSaveInstanceState check for that.
        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setSubmitName(getResources().getString(R.string.btn_ok));
        // The tip views are only found here; showPhoneIdentify and showPhoneBindTip make them
        // visible.
        newDeviceTip = (TextView) rootView.findViewById(R.id.login_new_divice_tip);
        newDeviceVerifyTip = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostView = (TextView) rootView.findViewById(R.id.login_phone_lost);
    }

    /**
     * 渲染手机号验证界面
     */
    public void showPhoneIdentify(String number) {
        // Builds on the bind layout, then fixes the number: null becomes an empty field and
        // editing is turned off.
        showPhoneBindLayout();
        mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
        pcodeView.setPhoneNum(TextUtils.isEmpty(number) ? "" : number);
        pcodeView.setNameEditable(false);
        gestureEnabled = true;
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_identify_tip));
        phoneLostView.setVisibility(View.VISIBLE);
        phoneLostView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPresenter.onPhoneLostClick();
            }
        });
        // Sends a show event for the identify page.
        EventMapData event = new EventMapData();
        event.page_type = "account_code";
        event.page_name = "验证码校验账号";
        event.cli_res_type = "show";
        Util.showEvent(event);
    }

    /**
     * 提示绑定手机号
     */
    public void showPhoneBindTip() {
        // Same base as showPhoneIdentify, but the number stays editable, the tip text differs and
        // there is no lost-phone link.
        showPhoneBindLayout();
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_bind_tip));
        gestureEnabled = true;
        EventMapData event = new EventMapData();
        event.page_type = "account_phone";
        event.page_name = "手机号校验账号";
        event.cli_res_type = "show";
        Util.showEvent(event);
    }


    /**
     * 设置密码登录时的手机号
     */
    public void setPasswordPhone(String num) {
        // passwordView is set only by showLoginLayout, so in the other modes this does nothing.
        if (passwordView != null) {
            passwordView.setPhoneNum(num);
        }
    }

    /**
     * 填充验证码，自动登录
     */
    public void onSmsCodeFilled(String smsCode) {
        // Puts the received code in the field, resets the get-code button to enabled with no wait
        // text, then submits as if login had been tapped; it requires a show method to have set
        // pcodeView.
        pcodeView.setSMSCode(smsCode);
        pcodeView.setGetCode(false, true, "");
        // 模拟登录
        pcodeView.performLogin();
    }

    /**
     * 显示验证码失败布局
     */
    public void showCodeFailLayout() {
        pcodeView.setCodeFailVisible(View.VISIBLE);
        // On special channels the pager is made 260dp tall to fit the failure view; this applies
        // only in modes that create a pager.
        if (LoginBehavior.isSpecialChannel() && contentPager != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentPager.getLayoutParams();
            params.height = Util.dipToPixel2(260);
            contentPager.setLayoutParams(params);
        }
    }

    /**
     * 设置获取验证码的状态
     */
    public void setGetCodeState(boolean isWaiting, boolean enable, String waitTime) {
        // Passes the presenter's countdown state straight to the code view.
        pcodeView.setGetCode(isWaiting, enable, waitTime);
    }


    @Override
    public boolean onBackPress() {
        // The presenter decides whether the back press is consumed.
        return mPresenter.handleBackPress();
    }


    /**
     * One class serves both pager modes; isLoginPage chooses the label set.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean isLoginPage;

        public PageChangeListener(boolean isLoginPage) {
            this.isLoginPage = isLoginPage;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            if (isLoginPage) {
                // In login mode page 0 offers password login in the link and shows the code-login
                // title; page 1 reverses both.
                switchLoginType.setText(position == 0 ? "账号密码登录"
                        : getResources().getString(R.string.login_with_pcode));
                mToolbar.setTitle(position == 0 ? getResources().getString(R.string.login_with_pcode)
                        : "账号密码登录");
                if (position == 0) {
                    // onShow is called only when returning to the code page.
                    pcodeView.onShow();
                }
            } else {
                switchLoginType.setText(position == 0 ? "通过验证原密码修改" : "手机号找回密码");
                if (position == 1) {  //在手机号找回页面显示
                    // Reports change-password show type 2 for the phone-recovery page.
                    LoginBehavior.reportChangePasswordShow(2);
                }
            }
        }
    }

    /**
     * Holds a fixed list of pages and returns each view as its own key, which is why
     * isViewFromObject compares identity.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        private ArrayList<View> viewList;

        public LoginPagerAdapter(ArrayList<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = viewList.get(position);
            container.addView(v);
            return v;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contentPager != null) {
            // Saves the current page under "index" only when a pager exists.
            outState.putInt("index", contentPager.getCurrentItem());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && contentPager != null) {
            int index = savedInstanceState.getInt("index");
            // Restores without animation; a bundle lacking the key gives 0, the first page.
            contentPager.setCurrentItem(index, false);
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Copies the "phone" extra into the password view for any request or result code; it is
        // ignored when there is no data or the view is not in login mode.
        if (data != null && passwordView != null) {
            passwordView.setPhoneNum(data.getStringExtra("phone"));
        }
    }

    @Override
    protected boolean enableGesture() {
        return gestureEnabled;
    }
}
