/*
 * Inflates the phone-and-password login layout and checks it on submit. The phone number is
 * trimmed, and an empty number or password shows a toast and stops; otherwise the login listener
 * gets LoginType.Password with both values. The forgotten-password link forwards to its own
 * listener. Both listeners are optional and set after construction, and clicks before then are
 * ignored.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

/** The phone number and password form, with the way to a forgotten password. */
public class LoginViewPassword extends LinearLayout {

    private EditText mPhone;
    private EditText mPassword;
    private LoginListener mLoginListener;
    private ForgetPasswordListener mForgetListener;

    public LoginViewPassword(Context context) {
        this(context, null);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_login_password, this, true);
        mPhone = (EditText) findViewById(R.id.login_phone);
        mPassword = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone is trimmed; the password is sent as typed, so a password made
                // only of spaces is not empty and passes the check.
                String phone = mPhone.getText().toString().trim();
                String pwd = mPassword.getText().toString();
                // The phone check comes first, so with both fields empty only the phone toast
                // shows.
                if (TextUtils.isEmpty(phone)) {
                    APP.showToast(R.string.login_phone_empty);
                } else if (TextUtils.isEmpty(pwd)) {
                    APP.showToast(R.string.login_password_empty);
                } else if (mLoginListener != null) {
                    mLoginListener.onLogin(LoginType.Password, phone, pwd);
                }
            }
        });
        findViewById(R.id.login_forget_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mForgetListener != null) {
                    mForgetListener.onForgetPassword();
                }
            }
        });
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void setForgetPasswordListener(ForgetPasswordListener listener) {
        mForgetListener = listener;
    }

    /**
     * Fills the number field as given, without trimming or checking; submit trims it later.
     */
    public void setPhoneNum(String number) {
        mPhone.setText(number);
    }
}
