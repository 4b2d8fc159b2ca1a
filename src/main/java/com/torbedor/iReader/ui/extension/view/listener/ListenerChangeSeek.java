package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/** A progress bar let go at a value. */
public interface ListenerChangeSeek {
    void onSeek(View v, float value);
}
