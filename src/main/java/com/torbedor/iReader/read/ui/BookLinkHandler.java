package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.Entrance.UrlOpener;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Book.BookModel;

import java.util.HashMap;

/**
 * The links in a book's pages (a fee page's buttons, a chapter's ad, a gift, a link in the text):
 * each opens its address through the app's page router, with the book and chapter it came from.
 */
public class BookLinkHandler {
    private BookModel mBook;
    private String mAdId;

    public void setBook(BookModel book) {
        mBook = book;
    }

    public void setAdId(String adId) {
        mAdId = adId;
    }

    /** A page or action address from the reader (a fee page's, a menu's). */
    public void jump(Activity activity, BookModel book, String url) {
        UrlOpener.openUrl(activity, url);
    }

    /** A link tapped in the text. */
    public void handleLink(Activity activity, BookModel book, String link) {
        UrlOpener.openUrl(activity, link);
    }

    public void openLink(Activity activity, BookModel book, String url) {
        UrlOpener.openUrl(activity, url);
    }

    /** The chapter end's ad tapped: its address, reported with the ad's id. */
    public void onChapterAdClick(Activity activity, String url) {
        HashMap<String, String> map = new HashMap<>();
        // An unset ad id is reported as an empty string.
        map.put("adid", mAdId == null ? "" : mAdId);
        BEvent.event("chapter_ad_click", map);
        UrlOpener.openUrl(activity, url);
    }

    /** A gift link: the gift page for the book and chapter. */
    public void onGiftSend(Activity activity, String url, int bookId, String bookName, int chapterIndex) {
        // A null or empty address opens nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The right separator is picked: "a?x=1" gets "&bid=…" and "a" gets "?bid=…".
        String sep = url.contains("?") ? "&" : "?";
        // cid is one-based. Book 7 at chapter index 4 appends "bid=7&cid=5".
        UrlOpener.openUrl(activity, url + sep + "bid=" + bookId + "&cid=" + (chapterIndex + 1));
    }
}
