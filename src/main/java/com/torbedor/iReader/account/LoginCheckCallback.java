package com.torbedor.iReader.account;

/** The result of Account.checkLoginState. */
public interface LoginCheckCallback {
    void onCheckResult(boolean hasTokenAndAccount, boolean hasAccount);
}
