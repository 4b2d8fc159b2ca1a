package com.torbedor.iReader.ui.view.bookCityWindow;

/** Told when one of the web windows over the reader closes. */
public interface BookCityWindowListener {
    /**
     * Called after the window has left its parent, with the type it was removed under.
     */
    void onWindowRemoved(int type);
}
