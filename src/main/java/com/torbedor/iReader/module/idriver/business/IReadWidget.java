package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

/** The business module's widget over the reader (the reading pendant); its plug-in brings it. */
public interface IReadWidget {
    /**
     * The book and chapter the widget starts on; refresh moves it to another chapter.
     */
    void initDataManager(String bookId, int chapterIndex);

    void setBookName(String name);

    void setFileName(String path);

    void refresh(int chapterIndex);

    void onPaging();

    void closeMenu();

    /**
     * Whether the book has a reading pendant to show.
     */
    boolean isHaveReadingPendant();

    void showReadingPendantView();

    void hideReadingPendantView();

    void onConfigurationChanged(Configuration config);

    void onCustomMultiWindowChanged(boolean inMultiWindow);

    void finish();
}
