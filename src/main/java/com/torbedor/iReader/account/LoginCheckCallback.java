/*
 * Receives whether a user is signed in and whether an account exists.
 */
package com.torbedor.iReader.account;

public interface LoginCheckCallback {
    void onCheckResult(boolean loggedIn, boolean hasAccount);
}
