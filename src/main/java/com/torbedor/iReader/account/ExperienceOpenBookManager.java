package com.torbedor.iReader.account;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * The reading experience of a signed-in user: which book is open now, kept while the reader is open
 * and given up when it closes (the experience is uploaded by ExperienceUploader).
 */
public class ExperienceOpenBookManager {
    private static final ExperienceOpenBookManager sInstance = new ExperienceOpenBookManager();
    private BookItem mOpenBook;
    private long mOpenedAt;

    public static ExperienceOpenBookManager getInstance() {
        return sInstance;
    }

    /** Whether the signed-in user's reading counts as experience. */
    public boolean isExperiencing() {
        return Account.getInstance().isLoggedIn();
    }

    public synchronized boolean isOpened() {
        return mOpenBook != null;
    }

    public synchronized void openBook(BookItem item) {
        mOpenBook = item;
        mOpenedAt = System.currentTimeMillis();
    }

    /** Gives the book up; returns the minutes it was open. */
    public synchronized long closeBook(String userName, BookItem item, boolean chapPackShown) {
        long minutes = mOpenBook == null ? 0 : (System.currentTimeMillis() - mOpenedAt) / 60000;
        mOpenBook = null;
        return minutes;
    }
}
