/*
 * Shows short toasts on the main thread, reposting calls made from other threads. The last toast
 * is kept in a static field so the next call cancels it first.
 */
package com.torbedor.iReader.ui.view.widget;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;

/**
 * Short toasts from any thread; a new toast replaces the one shown.
 */
public class Toaster {

    private static Toast sToast;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Off the main thread, the same call is posted to the main looper and runs again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(msg);
                }
            });
            return;
        }
        // sToast is only touched on the main thread, so cancelling and replacing it needs no
        // locking.
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(APP.getAppContext(), msg, Toast.LENGTH_SHORT);
        sToast.show();
    }

    public static void show(int resId) {
        show(APP.getString(resId));
    }
}
