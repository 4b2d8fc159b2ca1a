/*
 * A TextView that centres its text, and any compound drawables with it, by setting its gravity to
 * centre when it is created.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A text with its icon, both centred. */
public class ViewCenterDrawableTV extends TextView {
    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
