package com.torbedor.iReader.account;

import android.app.Activity;

import com.torbedor.iReader.plugin.PluginRely;

/** Opens the login page; the action runs once a user has signed in. */
public class LoginLauncher {

    /**
     * With a null afterLogin, the login page just opens.
     */
    public static void launchLogin(Activity activity, final Runnable afterLogin) {
        if (afterLogin != null) {
            // One-shot: the listener removes itself on the first account change, so afterLogin
            // runs at most once.
            Account.getInstance().addAccountListener(new IAccountChangeCallback() {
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
            });
        }
        PluginRely.login(activity);
    }
}
