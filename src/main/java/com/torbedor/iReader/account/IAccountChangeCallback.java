package com.torbedor.iReader.account;

/** Told before and after the signed-in user changes. */
public interface IAccountChangeCallback {
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
