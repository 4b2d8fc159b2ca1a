package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;


/**
 * What plug-ins and screens call on the app.
 */
public class PluginRely {

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    /**
     * Opens the page of the URL (see PluginLauncher) over the activity; false when the URL names
     * no page of the app or a plug-in.
     */
    public static boolean startActivityOrFragment(Activity activity, String url, Bundle args) {
        if (PluginLauncher.startFragment(activity, url, args)) {
            return true;
        }
        LOG.E("PluginRely", "not opened: " + url);
        return false;
    }

    /** Whether an account is signed in (the auto-registered one counts). */
    public static boolean isLoginSuccess() {
        return Account.getInstance().isLoggedIn();
    }

    /** Opens the login page over the activity. */
    public static void login(Activity activity) {
        startActivityOrFragment(activity, PluginLauncher.getPageUrl("LoginFragment"), null);
    }

    public static void registerReceiverLocalBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiverLocalBroadcast(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    public static void clickEvent(Map<String, String> args, boolean realtime, Object extra) {
        BEvent.clickEvent(args, realtime, extra);
    }

    // The editor (issue 18).
    public static int getStatusBarHeight() {
        return com.torbedor.iReader.tools.Util.getStatusBarHeight();
    }
}
