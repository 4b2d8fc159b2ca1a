package com.torbedor.iReader.account;

/** The course of a third-party login. */
public interface BindingCallback {
    void onBindingStart();

    void onBindingResult(boolean success, int errno, String errorMsg);

    /**
     * A cancel by the user is told apart from a failed result.
     */
    void onBindingCancel();
}
