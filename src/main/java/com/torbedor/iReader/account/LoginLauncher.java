package com.torbedor.iReader.account;

import android.app.Activity;

import com.torbedor.iReader.plugin.PluginRely;

/** Opens the login page; the action runs once a user has signed in there. */
public class LoginLauncher {

    /** The action's listener while its login page is open. */
    private static IAccountChangeCallback sPending;

    public static void launchLogin(Activity activity, final Runnable afterLogin) {
        if (afterLogin != null) {
            sPending = new IAccountChangeCallback() {
                @Override
                public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
                    return true;
                }

                @Override
                public boolean onAfterAccountChange(String oldUserName, String newUserName) {
                    Account.getInstance().removeAccountListener(this);
                    afterLogin.run();
                    return true;
                }
            };
            Account.getInstance().addAccountListener(sPending);
        }
        PluginRely.login(activity);
    }

    /** The login page closed: an action whose login didn't happen there is dropped. */
    public static void onLoginClosed() {
        if (sPending != null) {
            Account.getInstance().removeAccountListener(sPending);
            sPending = null;
        }
    }
}
