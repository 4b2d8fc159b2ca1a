/*
 * Keeps at most one ProgressDialog for an activity: showDialog closes the current one before
 * opening another, and dismissDialog closes it and forgets it.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.torbedor.iReader.app.APP;

/**
 * A progress dialog with a message; back cancels it and calls the cancel listener with its object.
 */
public class ProgressDialogHelper {

    private final Activity mActivity;
    private ProgressDialog mDialog;

    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    public void showDialog(String msg, final APP.OnDialogCancelListener listener, final Object obj) {
        dismissDialog();
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(msg);
        // Back cancels and runs the listener with obj; a touch outside does nothing, and
        // dismissDialog does not count as a cancel.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel(obj);
                }
            }
        });
        mDialog.show();
    }

    public void showDialog(String msg) {
        showDialog(msg, null, null);
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismissDialog() {
        if (isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so isShowing stays false until the next
        // showDialog.
        mDialog = null;
    }
}
