package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AutoRegister;
import com.torbedor.iReader.account.LoginCheckCallback;
import com.torbedor.iReader.app.APP;

/** The account module as the other modules see it. */
public class AccountProxy {

    /** Loads the stored account (preferences, backup files) into Account; a device without one registers. */
    public void loadAccount() {
        Account.getInstance().checkLoginState(APP.getAppContext(), new LoginCheckCallback() {
            @Override
            public void onCheckResult(boolean loggedIn, boolean hasAccount) {
                // Registers only when no account is stored at all; a stored but logged-out account
                // is left alone.
                if (!hasAccount) {
                    new AutoRegister().tryAutoRegister();
                }
            }
        });
    }

    public String getUserName() {
        return Account.getInstance().getUserName();
    }
}
