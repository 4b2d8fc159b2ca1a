package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.Toaster;

import java.io.File;

import theme.ThemeHelper;

/** App-wide access points. */
public class APP {

    /** The start screen while it shows (WelcomeActivity or ShowAdActivity); cleared when it goes. */
    public static Activity welcomeActivity;

    private static Activity sCurrActivity;
    private static boolean sSwitchUser;
    private static BroadcastReceiver sNetReceiver;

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

    public static void setCurrActivity(Activity activity) {
        sCurrActivity = activity;
    }

    public static Activity getCurrActivity() {
        return sCurrActivity;
    }

    public static void showToast(String msg) {
        Toaster.show(msg);
    }

    /** Puts the theme's system bars on the current screen again. */
    public static void initTheme() {
        if (sCurrActivity != null) {
            ThemeHelper.apply(sCurrActivity, sCurrActivity == welcomeActivity);
        }
    }

    /** Makes the ad module ready (its plug-in installed and registered). */
    public static void initAdManager() {
        PluginManager.installAdPlugin();
    }

    /** The start's first work on the init thread: the app's directories. */
    public static void initAPPOnWelcome() {
        PATH.getBookDir();
        PATH.getFontDir();
        PATH.getCacheDir();
        PATH.getBackupDir();
    }

    /** The start's low-priority work: what earlier runs left in the cache directory goes. */
    public static void initOnThread() {
        File[] files = new File(PATH.getCacheDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".tmp")) {
                    FILE.delete(f.getAbsolutePath());
                }
            }
        }
    }

    /** From Android N on, network changes reach only receivers registered at run time: one is registered here. */
    public static synchronized void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        if (Build.VERSION.SDK_INT < 24 || sNetReceiver != null) {
            return;
        }
        final Context app = context.getApplicationContext();
        sNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Device.updateNetworkState(app);
            }
        };
        app.registerReceiver(sNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void logout() {
        Account.getInstance().logout();
    }

    /** Set when the signed-in user changes, so screens showing the old user's data reload. */
    public static void setSwitchUser(boolean switchUser) {
        sSwitchUser = switchUser;
    }

    public static boolean isSwitchUser() {
        return sSwitchUser;
    }

    public static int getPreferenceMode() {
        return Context.MODE_PRIVATE;
    }
}
