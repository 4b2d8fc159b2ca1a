package com.torbedor.iReader.account;

/**
 * The course of a login: its result, the code's verification id (a code login), the server's code and
 * message, the user signed in, whether the server made a new account and whether it has no phone bound.
 */
public interface LoginCallback {
    void onLoginStart();

    /**
     * On a network error: success false, code -1, an empty message, null ids and both flags false.
     */
    void onLoginFinish(boolean success, String pcodeSid, int code, String msg, String userName,
                       boolean newUser, boolean noPhone);
}
