package com.torbedor.iReader.ui.extension.view.listener;

/** A listening timeout picked, in minutes (0: none). */
public interface ListenerTTSTimeout {
    void onChangeTTSTimeout(int value);
}
