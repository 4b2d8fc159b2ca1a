package com.torbedor.iReader.ui.view.widget;

/** A scrolling view of a store channel's page, whose scroll moves the store's header. */
public interface ILibraryTabLinkageItem {
    int getCustomScrollY();

    /**
     * The listener gets this item back as callBack, together with the scroll deltas.
     */
    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
