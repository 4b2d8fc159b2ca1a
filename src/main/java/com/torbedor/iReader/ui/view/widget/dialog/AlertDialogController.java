/*
 * Wraps one AppCompat AlertDialog at a time. Every showDialog variant ends in show, which first
 * dismisses the open dialog, then builds a new one with either a message or a custom view and up
 * to three buttons. All buttons share one click handler that turns the pressed button into an
 * event number for the listener set through setListenerResult. Variants taking
 * cancelOnTouchOutside set it right after show, once mDialog holds the new dialog.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.vellelor.iReader.shiguang.R;

/**
 * One alert dialog of an activity. Buttons come from a string array: one name is the OK button,
 * two are cancel and OK, three are cancel, middle and OK. The listener gets 11 (OK), 12 (cancel)
 * or 13 (middle) with the dialog's object.
 */
public class AlertDialogController {

    public static final int EVENT_OK = 11;
    public static final int EVENT_CANCEL = 12;
    public static final int EVENT_MIDDLE = 13;
    public static final int BUTTONS_OK = R.array.alert_btn_ok;

    private AlertDialog mDialog;
    private IDefaultFooterListener mListener;

    public void setListenerResult(IDefaultFooterListener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog(Context context, String message, String title, int buttonsArrayId, boolean cancelable) {
        showDialog(context, message, title, buttonsArrayId, cancelable, null);
    }

    public void showDialog(Context context, String message, String title, int buttonsArrayId, boolean cancelable, Object obj) {
        // Array id 0 falls back to alert_btn_d; e.g. names [A, B] make A cancel and B OK, and [A,
        // B, C] add B as the middle button with C as OK.
        String[] names = context.getResources().getStringArray(buttonsArrayId == 0 ? R.array.alert_btn_d : buttonsArrayId);
        String cancel = names.length > 1 ? names[0] : null;
        String middle = names.length > 2 ? names[1] : null;
        show(context, title, message, null, cancel, middle, names[names.length - 1], cancelable, obj);
    }

    public void showDialog(Context context, View view, String title, String cancel, String ok, boolean cancelable) {
        show(context, title, null, view, cancel, null, ok, cancelable, null);
    }

    public void showDialogSingle(Context context, View view, String title, String cancel, String middle, String ok,
                                 boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, title, null, view, cancel, middle, ok, cancelable, null);
        mDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    /** The view with the default buttons (cancel, OK). */
    public void showDialog(Context context, View view, String title, boolean cancelable, boolean cancelOnTouchOutside) {
        String[] names = context.getResources().getStringArray(R.array.alert_btn_d);
        // Cancel is the first name of alert_btn_d and OK the last, with no middle button.
        showDialogSingle(context, view, title, names[0], null, names[names.length - 1], cancelable, cancelOnTouchOutside);
    }

    private void show(Context context, String title, String message, View view, String cancel, String middle,
                      String ok, boolean cancelable, final Object obj) {
        // Closing the previous dialog first keeps at most one dialog of this controller on screen.
        dismiss();
        // Read now, so a listener set later does not reach this dialog's buttons; with no listener
        // a button only closes the dialog.
        final IDefaultFooterListener listener = mListener;
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // BUTTON_POSITIVE gives 11 and BUTTON_NEGATIVE 12; any other button, here only
                    // the neutral one, gives 13.
                    int event = which == DialogInterface.BUTTON_POSITIVE ? EVENT_OK
                            : which == DialogInterface.BUTTON_NEGATIVE ? EVENT_CANCEL : EVENT_MIDDLE;
                    listener.onEvent(event, obj);
                }
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setCancelable(cancelable);
        // A custom view takes the place of the message; both are never shown together.
        if (view != null) {
            b.setView(view);
        } else {
            b.setMessage(message);
        }
        // A null or empty text leaves its button out, so a dialog can have no buttons.
        if (ok != null && ok.length() > 0) {
            b.setPositiveButton(ok, click);
        }
        if (cancel != null && cancel.length() > 0) {
            b.setNegativeButton(cancel, click);
        }
        if (middle != null && middle.length() > 0) {
            b.setNeutralButton(middle, click);
        }
        // Builder.show both creates and displays the dialog, so mDialog is already showing here.
        mDialog = b.show();
    }

    // ---- the reader: buttons named by their texts ----

    public void showDialog(Context context, String message, String title, String cancel, String ok, boolean cancelable,
                           boolean cancelOnTouchOutside) {
        showDialog(context, message, title, cancel, null, ok, cancelable, cancelOnTouchOutside);
    }

    /** An empty or null button text leaves that button out. */
    public void showDialog(Context context, String message, String title, String cancel, String middle, String ok,
                           boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, title, message, null, cancel, middle, ok, cancelable, null);
        mDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }
}
