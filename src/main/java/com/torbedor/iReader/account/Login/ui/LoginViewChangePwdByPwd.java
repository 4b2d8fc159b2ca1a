/*
 * Inflates the change-password layout and, on submit, hands the raw text of the old and new
 * password fields to the listener given to setListener. No checks are made here: empty or
 * mismatched values pass straight through, and a click before a listener is set does nothing.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellelor.iReader.shiguang.R;

/** Changing the password by the old one. */
public class LoginViewChangePwdByPwd extends LinearLayout {

    private ChangePwdListener mListener;

    public LoginViewChangePwdByPwd(Context context) {
        this(context, null);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_changepwd_bypwd, this, true);
        // The fields are final locals so the click handler reads their text at click time.
        final EditText oldPwd = (EditText) findViewById(R.id.login_old_password);
        final EditText newPwd = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Neither password is trimmed, so leading or trailing spaces stay part of it.
                    mListener.onChangePwd(oldPwd.getText().toString(), newPwd.getText().toString());
                }
            }
        });
    }

    public void setListener(ChangePwdListener listener) {
        mListener = listener;
    }
}
