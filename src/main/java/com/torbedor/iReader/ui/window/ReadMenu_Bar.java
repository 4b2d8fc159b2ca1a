package com.torbedor.iReader.ui.window;

import android.content.Context;

import com.torbedor.iReader.app.APP;

/** The reader's menu window. */
public class ReadMenu_Bar extends WindowMenu_Bar {
    /** The file that records, per book, the day the menu's gift button last shook ("bookId=millis", comma separated). */
    public static final String EXTRA_GUIDE_SEND_GIFT = APP.getAppContext().getFilesDir() + "/guide_send_gift";

    public ReadMenu_Bar(Context context) {
        super(context);
    }
}
