package com.torbedor.iReader.ui.view.bookCityWindow;

/** The web window's close button tapped. */
public interface CloseIconListener {
    /**
     * The window does not close itself; this listener has to hide it.
     */
    void onClickClose();
}
