package com.torbedor.iReader.ui.window;

import android.content.Context;

/** The idea popup: a site window over the page; without the open animation when asked. */
public class WindowIdea extends WindowSite {

    public WindowIdea(Context context, int left, int top, int width, int height) {
        super(context, left, top, width, height);
    }

    public WindowIdea(Context context, int left, int top, int width, int height, boolean animate) {
        this(context, left, top, width, height);
        // Passing false drops the open animation. The constructor without the flag keeps it.
        if (!animate) {
            disableAnimation();
        }
    }
}
