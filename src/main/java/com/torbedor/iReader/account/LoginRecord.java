package com.torbedor.iReader.account;

/** The last sign-in: the user id (a phone number for LoginType.Phone) and the LoginType ordinal. */
public class LoginRecord {
    public final String uid;
    public final int type;

    public LoginRecord(String uid, int type) {
        this.uid = uid;
        this.type = type;
    }
}
