package com.torbedor.iReader.account.Login.ui;

import com.torbedor.iReader.account.LoginType;

/** A login view's submit: the phone number and the code or password typed. */
public interface LoginListener {
    /**
     * number is trimmed; pwd is a trimmed code or an untrimmed password.
     */
    void onLogin(LoginType type, String number, String pwd);
}
