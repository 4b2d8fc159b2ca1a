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
import com.torbedor.iReader.tools.Util;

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

    /**
     * Whether a user has signed in (a phone, password or third-party login: the account's key and token). The
     * device's auto-registered account has none, and signing out drops them.
     */
    public static boolean isLoginSuccess() {
        return Account.getInstance().hasCredentials();
    }

    /** Opens the login page over the activity. */
    public static void login(Activity activity) {
        // Null args is accepted; the page then gets no arguments.
        startActivityOrFragment(activity, PluginLauncher.getPageUrl("LoginFragment"), null);
    }

    public static void registerReceiverLocalBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        // These three go through the app context's LocalBroadcastManager, so the broadcasts stay
        // in this process and reach only receivers registered here.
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

    // ---- the bookshelf ----

    /** A plug-in that wants to hear of long presses on the shelf. */
    public interface IPluginShelfLongClickListener {
        void onShelfLongClick();
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    // The reader's dictionary plug-in.

    /** A dictionary that a plug-in brings: who provides its meanings, and the lookup of a word. */
    public interface IDict {
        String translateSupportBy();

        void translateWord(String word, com.torbedor.iReader.dict.TranslateWordListener listener);
    }

    // The reader's requests through the plug-in interface.

    /** A request's answer: event 5 with the text (target), 0 on an error. */
    public interface IPluginHttpListener {
        <T> void onHttpEvent(int eventId, Object target, Object... obj);
    }

    /** Set when a book's details page is to reload on return (a chapter was bought). */
    public static boolean mRefreshBookDetail;

    public static String appendURLParam(String url) {
        return com.torbedor.iReader.app.URL.appendURLParam(url);
    }

    /** Fetches the address's text; the listener hears on the main thread. */
    public static void getUrlString(boolean cache, String url, final IPluginHttpListener listener, Object extra) {
        // cache and extra are not used; every call builds a new channel.
        channelFor(listener).getUrlString(url);
    }

    /** A channel whose events reach the listener on the main thread (5: the text, 0: a failure). */
    private static com.torbedor.net.HttpChannel channelFor(final IPluginHttpListener listener) {
        com.torbedor.net.HttpChannel channel = new com.torbedor.net.HttpChannel();
        // Posting to the main looper puts every listener call on the UI thread, whatever thread
        // the channel reports on.
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        channel.setOnHttpEventListener(new com.torbedor.net.HttpEventListener() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpClientHandle handle, final int eventType, final Object data) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the event is then dropped after the post.
                        if (listener != null) {
                            // Only EVENT_STRING maps to 5; every other event type becomes 0, so
                            // listeners see only success or failure. data goes as target, with no
                            // further objects.
                            listener.onHttpEvent(eventType == com.torbedor.net.HttpChannel.EVENT_STRING ? 5 : 0, data);
                        }
                    }
                });
            }
        });
        return channel;
    }

    /** The animation of a page opened from a plug-in's screen. */
    public static void overridePendingTransition() {
        // Applies to whichever activity is current; does nothing when there is none.
        Activity a = com.torbedor.iReader.app.APP.getCurrActivity();
        if (a != null) {
            a.overridePendingTransition(com.vellelor.iReader.shiguang.R.anim.push_left_in, com.vellelor.iReader.shiguang.R.anim.push_left_out);
        }
    }

    public static void showEvent(Map<String, String> args, boolean realtime, Object extra) {
        BEvent.showEvent(args, realtime, extra);
    }

    public static void showToast(int resId) {
        com.torbedor.iReader.app.APP.showToast(resId);
    }

    // The share card's request (UIShareCard).
    /** Posts the body (a form's query) to the address; the listener hears on the main thread. */
    public static void postUrlString(boolean cache, String url, final IPluginHttpListener listener, Object extra, String body)
            throws java.io.UnsupportedEncodingException {
        // UTF-8 is always supported, but getBytes(String) declares the checked exception, hence
        // the throws.
        channelFor(listener).postUrlString(url, body.getBytes("UTF-8"));
    }
}
