/*
 * Shows a text bar pinned to the bottom of the activity's content. It gives the open book's name,
 * the current issue against the issue count, the current chapter's name and, while a download
 * runs, the file being downloaded. init adds the bar and fills it, and every later change of state
 * goes through refresh, which does nothing before init or after release.
 */
package com.torbedor.iReader.read.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.core.ebk3.MagazineChapterManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.tools.FILE;

/**
 * A magazine's issues (a book whose resource type is 1): a bar over the page that tells which issue
 * is read, how many the magazine has, and the issue being downloaded. Back hides it.
 */
public class ReadMenuHelper {
    private final Activity_BookBrowser_TXT mActivity;
    private final LayoutCore mCore;
    private final BookModel mBook;
    /** The issues' text; disabled while a fee page covers the reader. */
    public TextView menuView;
    private String mDownloading;

    public ReadMenuHelper(Activity_BookBrowser_TXT activity, LayoutCore core, BookModel book) {
        mActivity = activity;
        mCore = core;
        mBook = book;
    }

    public void init() {
        menuView = new TextView(mActivity);
        int pad = (int) (16 * mActivity.getResources().getDisplayMetrics().density);
        menuView.setPadding(pad, pad, pad, pad);
        menuView.setBackgroundColor(mActivity.getResources().getColor(com.vellelor.iReader.shiguang.R.color.reader_menu_bg));
        menuView.setTextColor(mActivity.getResources().getColor(com.vellelor.iReader.shiguang.R.color.reader_menu_text));
        mActivity.addContentView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        refresh();
    }

    public void refresh() {
        if (menuView == null) {
            return;
        }
        // The count is the larger of the magazine manager's count for the resource and the book's
        // own chapter count, so it never shows fewer issues than the open book has; for example 12
        // and 10 give 12.
        int issues = Math.max(MagazineChapterManager.getInstance().getChapterCount(mBook.getBookItem().mResourceId),
                mBook.getChapterCount());
        // The engine's chapter index is zero-based, so index 0 in a magazine of 12 shows as "1 /
        // 12".
        String text = mBook.getBookItem().mName + "\n" + (mCore.getChapIndexCur() + 1) + " / " + issues
                + "\n" + mCore.getChapterNameCur();
        if (mDownloading != null) {
            text += "\n\u4e0b\u8f7d\u4e2d: " + FILE.getNameNoPostfix(mDownloading);
        }
        menuView.setText(text);
    }

    public boolean isShowing() {
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    /**
     * Only hides the bar; the view stays in the layout, unlike release, which removes it and
     * clears the field.
     */
    public void dismiss() {
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    public void onMenuDismiss() {
        dismiss();
    }

    public void updateDownload(String path) {
        mDownloading = path;
        refresh();
    }

    public void onDownloadEnd() {
        mDownloading = null;
        refresh();
    }

    public void release() {
        if (menuView != null && menuView.getParent() != null) {
            ((ViewGroup) menuView.getParent()).removeView(menuView);
        }
        menuView = null;
    }
}
