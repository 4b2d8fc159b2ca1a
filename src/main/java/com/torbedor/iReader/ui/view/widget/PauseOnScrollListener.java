package com.torbedor.iReader.ui.view.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Hands a list's scroll events on to its own listener. The flags say whether image loading pauses
 * while the list scrolls or flings; the app loads its covers at once, so there is nothing to pause.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;
    private final RecyclerView.OnScrollListener listener;

    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling, RecyclerView.OnScrollListener listener) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // A null listener is allowed, and every event is then dropped.
        if (listener != null) {
            listener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (listener != null) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }
}
