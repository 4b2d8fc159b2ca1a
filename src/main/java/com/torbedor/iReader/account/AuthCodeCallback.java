package com.torbedor.iReader.account;

/** The result of an open-platform authorization. */
public interface AuthCodeCallback {
    /**
     * success sums up the outcome; code and msg give the details.
     */
    void onAuthResult(boolean success, int code, AuthToken token, String msg);
}
