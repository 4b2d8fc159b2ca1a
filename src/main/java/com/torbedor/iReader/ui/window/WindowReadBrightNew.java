package com.torbedor.iReader.ui.window;

import android.content.Context;

/** The menu's brightness window: the brightness window, with or without its night switch. */
public class WindowReadBrightNew extends WindowReadBright {

    public WindowReadBrightNew(Context context) {
        super(context);
    }

    public void init(int max, int min, int value, int step, boolean isSys, boolean showNight) {
        init(max, min, value, step, isSys);
        // Set after the base init and before build, which reads it. False hides the night switch.
        mShowNight = showNight;
    }
}
