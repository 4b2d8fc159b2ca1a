package com.torbedor.iReader.account;

/** The last login: its id (a phone number or a platform uid) and its LoginType ordinal. */
public class LoginRecord {
    public final String uid;
    /**
     * A LoginType ordinal, so reordering LoginType changes what stored records mean.
     */
    public final int type;

    public LoginRecord(String uid, int type) {
        this.uid = uid;
        this.type = type;
    }
}
