package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

/** The account module as the other modules see it. */
public class AccountProxy {

    /** Loads the stored account (preferences, backup files) into Account. */
    public void loadAccount() {
        Account.getInstance().checkLoginState(APP.getAppContext(), null);
    }

    public String getUserName() {
        return Account.getInstance().getUserName();
    }
}
