/*
 * Inflates the set-password layout and, on submit, passes the password field's raw text to the
 * SubmitPwdListener. No length or emptiness check happens here, and a click before
 * setOnClickSubmitPwdListener is called does nothing.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellelor.iReader.shiguang.R;

/** The new password's field and its submit. */
public class LoginViewSetPwd extends LinearLayout {

    /**
     * Receives the untrimmed password text on each submit click.
     */
    public interface SubmitPwdListener {
        void onSubmitPwd(String pwd);
    }

    private SubmitPwdListener mListener;

    public LoginViewSetPwd(Context context) {
        this(context, null);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_setpwd_view, this, true);
        final EditText pwd = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSubmitPwd(pwd.getText().toString());
                }
            }
        });
    }

    public void setOnClickSubmitPwdListener(SubmitPwdListener listener) {
        mListener = listener;
    }
}
