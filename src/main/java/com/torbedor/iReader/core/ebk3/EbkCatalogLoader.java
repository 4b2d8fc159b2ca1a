package com.torbedor.iReader.core.ebk3;

/** Loads an online book's catalogue and tells the one listener (the open catalogue window). */
public class EbkCatalogLoader {
    private static final EbkCatalogLoader sInstance = new EbkCatalogLoader();
    private CatalogListener mListener;

    public static EbkCatalogLoader getInstance() {
        return sInstance;
    }

    /**
     * Only one listener is kept. A new one replaces the last, and null removes it.
     */
    public void setCatalogListener(CatalogListener listener) {
        mListener = listener;
    }
}
