package com.torbedor.iReader.read.ui;

/** The video over the page shown, hidden (kept) or closed. */
public interface VideoWindowListener {
    void onShow();

    /**
     * The video is paused and stays in the frame.
     */
    void onHide();

    void onClose();
}
