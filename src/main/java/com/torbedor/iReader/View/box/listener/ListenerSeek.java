package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** A seek bar's value: onSeek while it is dragged, adjust when it is let go or stepped. */
public interface ListenerSeek {
    /**
     * progress is the bar's own value (min already added); max is its upper end.
     */
    void onSeek(View v, int progress, int max);

    void adjust(View v, int progress, int max);
}
