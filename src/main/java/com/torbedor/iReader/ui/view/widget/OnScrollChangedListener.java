package com.torbedor.iReader.ui.view.widget;

/** Told when a linkage item (a store channel's page) scrolls. */
public interface OnScrollChangedListener {
    /**
     * callBack is the item that scrolled; dx and dy are its deltas.
     */
    void onScrollChanged(ILibraryTabLinkageItem callBack, int dx, int dy);
}
