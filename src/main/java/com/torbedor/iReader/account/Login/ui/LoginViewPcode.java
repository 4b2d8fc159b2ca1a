/*
 * Drives the SMS code login form. The get-code button and the code-failed link both check the
 * trimmed phone number and then ask the PcodeListener for a code, by SMS or by voice. Submit
 * checks the number and the code and passes them to the LoginListener under the current LoginType.
 * The view holds no timer: its owner drives the countdown through setGetCode, shows the voice link
 * with setCodeFailVisible, and fills a received code with setSMSCode followed by onSmsCodeFilled.
 * The same form serves the forgotten-password flow after initForgetPwdMode, and it verifies the
 * account's number in change-password mode.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.SmsCodeRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.vellelor.iReader.shiguang.R;

/** The phone number and SMS code form: get a code (by SMS, or by voice after a failure), then submit. */
public class LoginViewPcode extends LinearLayout {

    private EditText mPhone;
    private EditText mCode;
    private TextView mGetCode;
    private TextView mCodeFail;
    private TextView mSubmit;
    private LoginListener mLoginListener;
    private PcodeListener mPcodeListener;
    private LoginPresenter mPresenter;
    /**
     * Defaults to Phone; initForgetPwdMode switches it to Forget, and it goes out with each submit
     * so the listener can tell the two flows apart.
     */
    private LoginType mType = LoginType.Phone;

    public LoginViewPcode(Context context) {
        this(context, null);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.account_login_pcode, this, true);
        mPhone = (EditText) findViewById(R.id.login_phone);
        mCode = (EditText) findViewById(R.id.login_code);
        mGetCode = (TextView) findViewById(R.id.login_get_code);
        mCodeFail = (TextView) findViewById(R.id.login_code_fail);
        mSubmit = (TextView) findViewById(R.id.login_submit);
        mGetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(SmsCodeRequest.TYPE_SMS);
            }
        });
        mCodeFail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(SmsCodeRequest.TYPE_PHONE);
            }
        });
        mSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
    }

    /**
     * Shared by both code buttons; sendType is SmsCodeRequest.TYPE_SMS or TYPE_PHONE. An empty
     * number shows a toast and sends no request, and with no listener set nothing happens.
     */
    private void requestCode(int sendType) {
        String phone = getPhoneNum();
        if (TextUtils.isEmpty(phone)) {
            APP.showToast(R.string.login_phone_empty);
        } else if (mPcodeListener != null) {
            mPcodeListener.onRequestCode(phone, sendType);
        }
    }

    public void setPresenter(LoginPresenter presenter) {
        mPresenter = presenter;
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public void setPcodeListener(PcodeListener listener) {
        mPcodeListener = listener;
    }

    public String getPhoneNum() {
        return mPhone.getText().toString().trim();
    }

    public void setPhoneNum(String number) {
        mPhone.setText(number);
    }

    /** Verifies the account's own number before a new password is set. */
    public void enterChangePwdMode() {
        // Disabling the number field keeps the check on the number already filled in, and the
        // submit button then reads as the next step.
        setNameEditable(false);
        setSubmitName(getResources().getString(R.string.login_next_step));
    }

    public void initForgetPwdMode() {
        mType = LoginType.Forget;
    }

    public void setSubmitName(String name) {
        mSubmit.setText(name);
    }

    public void setNameEditable(boolean editable) {
        mPhone.setEnabled(editable);
    }

    public void setSMSCode(String code) {
        mCode.setText(code);
    }

    /** While waiting, the button shows the seconds left (text); otherwise it offers a code. */
    public void setGetCode(boolean isWaiting, boolean enable, String text) {
        mGetCode.setEnabled(enable);
        // When not waiting, the text argument is ignored and the default get-code label comes
        // back. enable is applied in both cases, so the owner can keep the button disabled during
        // a countdown.
        mGetCode.setText(isWaiting ? text : getResources().getString(R.string.login_get_code));
    }

    public void performLogin() {
        String phone = getPhoneNum();
        // The code is trimmed like the number, so spaces around a pasted code do not fail the
        // empty check.
        String code = mCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            APP.showToast(R.string.login_phone_empty);
        } else if (TextUtils.isEmpty(code)) {
            APP.showToast(R.string.login_code_empty);
        } else if (mLoginListener != null) {
            mLoginListener.onLogin(mType, phone, code);
        }
    }

    /** A code came in: the form is ready to submit. */
    public void onSmsCodeFilled() {
        // Puts the cursor after the filled code before focus moves to the submit button.
        mCode.setSelection(mCode.getText().length());
        mSubmit.requestFocus();
    }

    public void setCodeFailVisible(int visibility) {
        mCodeFail.setVisibility(visibility);
    }

    /**
     * Focus goes to the number field when it is empty, else to the code field, for example after
     * setPhoneNum has prefilled a number.
     */
    public void onShow() {
        (TextUtils.isEmpty(getPhoneNum()) ? mPhone : mCode).requestFocus();
    }
}
