package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torbedor.iReader.account.Account;

/** App-wide access points. */
public class APP {

    /** The application context: the running Application, as the framework holds it. */
    public static Context getAppContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static String getString(int resId) {
        return getAppContext().getString(resId);
    }

    private static volatile boolean sSwitchUser;

    /** Set when the signed-in user changed, so that screens reload what belongs to the user. */
    public static void setSwitchUser(boolean switched) {
        sSwitchUser = switched;
    }

    /** The mode of the app's own preference files. */
    public static int getPreferenceMode() {
        return Context.MODE_PRIVATE;
    }

    public static void logout() {
        Account.getInstance().logout();
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(final String msg) {
        getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The handler of the screen in front; the main thread's. */
    public static Handler getCurrHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
