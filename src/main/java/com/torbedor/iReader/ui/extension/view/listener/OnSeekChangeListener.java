package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/** The read menu's progress bar let go at a position. */
public interface OnSeekChangeListener {
    void onSeekChanged(View view, float curpos);
}
