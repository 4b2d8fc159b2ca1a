package com.torbedor.iReader.core.ebk3;

/** Told when an online book's catalogue was loaded. */
public interface CatalogListener {
    /**
     * success is false when the catalogue of bookId could not be loaded.
     */
    void onCatalogLoaded(int bookId, boolean success);
}
