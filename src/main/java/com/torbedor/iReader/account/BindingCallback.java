package com.torbedor.iReader.account;

/** The progress of a third-party sign-in or binding (PlatformLogin). */
public interface BindingCallback {
    /** The request is about to be sent. */
    void onBindingStart();

    /** The server answered: success, and otherwise its error code and message (-1 for a network error). */
    void onBindingResult(boolean success, int errorCode, String errorMsg);

    /** Nothing was sent or the answer was dropped: missing sign-in data or a cancelled request. */
    void onBindingCancel();
}
