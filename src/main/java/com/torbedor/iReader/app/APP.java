package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.Toaster;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import java.io.File;
import java.util.ArrayList;

import theme.ThemeHelper;

/**
 * The app's globals. UI members: the current activity and its handler, toasts, alert dialogs and
 * the one progress dialog.
 */
public class APP {
    /** The cancel listener of the progress dialog: gets the object given with the dialog. */
    public interface OnDialogCancelListener {
        void onCancel(Object obj);
    }

    /** The start screen while it shows (WelcomeActivity or ShowAdActivity); cleared when it goes. */
    public static Activity welcomeActivity;

    private static Activity sCurrActivity;
    private static Handler sMainHandler;
    private static ProgressDialogHelper sProgress;
    /**
     * volatile, so a change is seen at once by other threads.
     */
    private static volatile boolean sSwitchUser;
    private static BroadcastReceiver sNetReceiver;

    /** The running application (asked each time, so a new application is never missed). */
    public static Context getAppContext() {
        // Looked up by reflection on every call; any failure becomes an IllegalStateException.
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int resId) {
        return getAppContext().getString(resId);
    }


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

    public static void setCurrActivity(Activity activity) {
        sCurrActivity = activity;
    }

    public static Activity getCurrActivity() {
        return sCurrActivity;
    }

    /**
     * The current activity's handler when it is an ActivityBase, else the main thread's.
     */
    public static Handler getCurrHandler() {
        // An ActivityBase's own handler ties messages to that screen; other screens share one
        // main-looper handler, created on first use.
        if (sCurrActivity instanceof ActivityBase) {
            return ((ActivityBase) sCurrActivity).getHandler();
        }
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public static void showToast(String msg) {
        Toaster.show(msg);
    }

    public static void showToast(int resId) {
        Toaster.show(getString(resId));
    }

    private static AlertDialogController dialogController() {
        // A finishing activity, or one that is not an ActivityBase, gives no controller.
        if (sCurrActivity instanceof ActivityBase && !sCurrActivity.isFinishing()) {
            return ((ActivityBase) sCurrActivity).getAlertDialogController();
        }
        return null;
    }

    /**
     * An alert in the current activity, its buttons named by the string array; the listener gets
     * the button's event (11 is OK) with obj.
     */
    public static void showDialog_custom(String title, String msg, int buttonsArrayId, IDefaultFooterListener listener,
                                         boolean cancelable, Object obj) {
        AlertDialogController controller = dialogController();
        // With no controller the dialog is not shown and the listener is never called.
        if (controller == null) {
            return;
        }
        controller.setListenerResult(listener);
        controller.showDialog(sCurrActivity, msg, title, buttonsArrayId, cancelable, obj);
    }

    public static void showDialog(String title, String msg, int buttonsArrayId, IDefaultFooterListener listener, Object obj) {
        showDialog_custom(title, msg, buttonsArrayId, listener, true, obj);
    }

    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object obj) {
        showDialog_custom(title, msg, 0, listener, true, obj);
    }

    public static void showDialog_OK(String title, String msg, IDefaultFooterListener listener, Object obj) {
        showDialog_custom(title, msg, AlertDialogController.BUTTONS_OK, listener, true, obj);
    }

    public static void showProgressDialog(String msg) {
        showProgressDialog(sCurrActivity, msg, null, null);
    }

    public static void showProgressDialog(String msg, OnDialogCancelListener listener) {
        showProgressDialog(sCurrActivity, msg, listener, null);
    }

    public static void showProgressDialog(String msg, OnDialogCancelListener listener, Object obj) {
        showProgressDialog(sCurrActivity, msg, listener, obj);
    }

    public static void showProgressDialog(Activity activity, String msg, OnDialogCancelListener listener) {
        showProgressDialog(activity, msg, listener, null);
    }

    /**
     * One progress dialog at a time: a new one replaces the shown one. Cancelling it (back) calls
     * the listener with obj.
     */
    public static void showProgressDialog(Activity activity, String msg, OnDialogCancelListener listener, Object obj) {
        // The old dialog is hidden first, even when the new one cannot show, so no stale dialog
        // stays up.
        hideProgressDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        sProgress = new ProgressDialogHelper(activity);
        sProgress.showDialog(msg, listener, obj);
    }

    public static void hideProgressDialog() {
        if (sProgress != null) {
            sProgress.dismissDialog();
            // Cleared so that isProgressDialogShowing and the next show see no dialog.
            sProgress = null;
        }
    }

    public static boolean isProgressDialogShowing() {
        return sProgress != null && sProgress.isShowing();
    }

    /** Puts the theme's system bars on the current screen again. */
    public static void initTheme() {
        if (sCurrActivity != null) {
            // The second argument is true only while the start screen is current.
            ThemeHelper.apply(sCurrActivity, sCurrActivity == welcomeActivity);
        }
    }

    /** Makes the ad module ready (its plug-in installed and registered). */
    public static void initAdManager() {
        PluginManager.installAdPlugin();
    }

    /** The start's first work on the init thread: the app's directories. */
    public static void initAPPOnWelcome() {
        // The returned paths are not used here.
        PATH.getBookDir();
        PATH.getFontDir();
        PATH.getCacheDir();
        PATH.getBackupDir();
    }

    /** The start's low-priority work: what earlier runs left in the cache directory goes. */
    public static void initOnThread() {
        // listFiles gives null when the directory is missing or unreadable.
        File[] files = new File(PATH.getCacheDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only .tmp files directly in the cache directory are deleted; subdirectories
                // stay.
                if (f.isFile() && f.getName().endsWith(".tmp")) {
                    FILE.delete(f.getAbsolutePath());
                }
            }
        }
    }

    /** From Android N on, network changes reach only receivers registered at run time: one is registered here. */
    public static synchronized void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        // Nothing happens below API 24 or once a receiver exists, so there is one receiver per
        // process.
        if (Build.VERSION.SDK_INT < 24 || sNetReceiver != null) {
            return;
        }
        // The application context, so the receiver is not tied to the activity that registered it.
        final Context app = context.getApplicationContext();
        sNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Device.updateNetworkState(app);
            }
        };
        app.registerReceiver(sNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isSwitchUser() {
        return sSwitchUser;
    }

    /** The store's search hot words, shown as the search box's hint (null until the server sends some). */
    public static ArrayList<String> mSearchKeys;

    private static WebView sTimerWebView;

    /** Pauses the web views' timers (they are process-wide) while the store's pages are paged. */
    public static void pauseWebViewTimers() {
        // pauseTimers on any WebView acts on the whole process, so one hidden view is enough.
        timerWebView().pauseTimers();
    }

    public static void resumeWebViewTimers() {
        timerWebView().resumeTimers();
    }

    private static WebView timerWebView() {
        if (sTimerWebView == null) {
            // Created on first use with the application context.
            sTimerWebView = new WebView(getAppContext());
        }
        return sTimerWebView;
    }

    // ---- the bookshelf ----

    /** The shelf's handler while the shelf is up: others send it their book and chapter news. */
    public static Handler mBookShelfHandler;

    /** Whether the app runs in a multi-window (split-screen) window. */
    public static boolean isInMultiWindowMode;

    /** Sets the list's scroll listener; covers load at once here, so scrolling pauses nothing. */
    public static void setPauseOnScrollListener(android.widget.AbsListView list, android.widget.AbsListView.OnScrollListener listener) {
        list.setOnScrollListener(listener);
    }

    /** Hands the message to the current activity's handler. */
    public static void sendMessage(Message msg) {
        Handler h = getCurrHandler();
        // With a null handler the message is dropped.
        if (h != null) {
            h.sendMessage(msg);
        }
    }

    // The reader's app-wide state and messages.

    /** The screen's direction and the multi-window state, as the reader's activity last saw them. */
    public static boolean isScreenPortrait = true;
    public static boolean isInMultiWindowBottom;
    private static com.torbedor.iReader.read.Book.BookItem sReDownloadBookItem;

    public static void sendMessage(int what, int arg1, int arg2) {
        // The messages have no target until sendMessage hands them to a handler.
        sendMessage(android.os.Message.obtain(null, what, arg1, arg2));
    }

    public static void sendEmptyMessage(int what) {
        sendMessage(android.os.Message.obtain(null, what));
    }

    public static void startActivity(android.content.Intent intent) {
        Activity a = getCurrActivity();
        if (a != null) {
            a.startActivity(intent);
        } else {
            // Without an activity, the application context needs NEW_TASK to start one; the flag
            // is added to the caller's intent.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        }
    }

    /** The book whose file is to be fetched again (a damaged download), until the shelf does it. */
    public static void setReDownloadBookItem(com.torbedor.iReader.read.Book.BookItem item) {
        sReDownloadBookItem = item;
    }

    /** The reader closed: its book is no longer the open one. */
    public static void clearBookStatus() {
        // An empty path means that no book is open.
        com.torbedor.iReader.read.Core.Class.CoreState.getInstance().setCurrentPath("");
    }

    // ---- the cloud shelf ----
}
