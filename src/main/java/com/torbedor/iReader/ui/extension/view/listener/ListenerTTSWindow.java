package com.torbedor.iReader.ui.extension.view.listener;

/** The listen window's choices. */
public interface ListenerTTSWindow {
    /** Switch to the book's narrated edition. */
    void onJumpToListen();

    void onExit();

    /**
     * mode is the voice mode, as in onChangeMode.
     */
    void onChangeVoice(int mode, String key, String voiceName);

    void onChangeSpeed(int speed);

    /** Local (0) or online (1) voices; returns whether the switch was made. */
    boolean onChangeMode(int mode, String voiceName);

    void onShowTimeout();
}
