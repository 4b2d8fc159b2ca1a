/*
 * The course of a password request: onStart when it begins, then onResult with the outcome.
 */
package com.torbedor.iReader.account;

public interface AccountPwdCallback {
    void onStart();

    void onResult(boolean success, int errorCode, String errorMsg);
}
