package com.torbedor.iReader.ui.view.bookCityWindow;

/** The web window's animation: 1 shown, 2 masking, 3 unmasking. */
public interface WindowEventListener {
    /**
     * Tag 2 is sent whenever CommonWindow is made visible.
     */
    void onWindowEvent(int tag);
}
