package com.torbedor.iReader.ui.extension.view.listener;

import com.torbedor.iReader.read.Config.ReadStyleSummary;

/** A theme (state 1) or a style (state 2) picked in the font window. */
public interface ListenerStyleItem {
    void onStyleItemClick(ReadStyleSummary data, int state);
}
