package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * The start's agreement dialog: the tip, a "do not ask again" box, cancel and OK. The listener
 * gets the button's event with the box's state (Boolean) as its object.
 */
public class ShelfHideCallback {

    /**
     * saveHidePreference only ever sets this key to true.
     */
    public static final String KEY_HIDE_AGREEMENT = "agreement_dont_show";

    /** Set once the agreement was accepted in this run. */
    public static boolean dontShowAgain;

    /**
     * The listener gets the dialog's event type unchanged. Its data is replaced by the box's state
     * at the moment the button is pressed.
     */
    public static AlertDialogController showDialog(Activity activity, String tip, String checkText,
                                                   String cancel, String ok, final IDefaultFooterListener listener) {
        int pad = Util.dipToPixel(activity, 20);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(activity);
        text.setText(tip);
        content.addView(text);
        final CheckBox box = new CheckBox(activity);
        box.setText(checkText);
        content.addView(box);

        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object data) {
                if (listener != null) {
                    // This is read at the time of the event, not when the dialog is built.
                    listener.onEvent(eventType, box.isChecked());
                }
            }
        });
        controller.showDialog(activity, content, null, cancel, ok, false);
        return controller;
    }

    /** Remembers that the agreement need not be shown again. */
    public static void saveHidePreference() {
        SPHelper.getInstance().setBoolean(KEY_HIDE_AGREEMENT, true);
    }
}
