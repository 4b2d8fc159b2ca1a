package com.torbedor.iReader.ui.view.bookCityWindow;

/** A page event of the web window's view: 1 loaded, 2 its title (obj). */
public interface WebEventListener {
    /**
     * window is the view that raised the event; the type of obj depends on tag.
     */
    void onWebEvent(WindowWebView window, int tag, Object obj);
}
