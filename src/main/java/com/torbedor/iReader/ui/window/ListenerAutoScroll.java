package com.torbedor.iReader.ui.window;

/** The auto-scroll window: a new speed (changeType 1 faster, -1 slower, else the slider) and stop. */
public interface ListenerAutoScroll {
    void changeSpeed(int nowSpeed, int changeType);

    /**
     * The auto-scroll window's exit button calls this with false.
     */
    void changeScrollStatus(boolean pause);
}
