package com.torbedor.iReader.account;

/** The user whose reading experience is synced. */
public class AccountExperienceBase {
    protected String userName;

    public void setUserName(String userName) {
        // Stored as given, null included.
        this.userName = userName;
    }
}
