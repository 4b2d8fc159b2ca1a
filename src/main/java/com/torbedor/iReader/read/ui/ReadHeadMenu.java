package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.shiguang.R;

/**
 * The read menu's "more" list under its top bar: add or delete the bookmark of the page, the
 * update reminder of a serial book, share, the book's details and the error report. A choice goes
 * to the menu's listener with its id, as the menu's own buttons do.
 */
public class ReadHeadMenu {
    public static final int WINDOW_ID = 900000005;
    /**
     * The key is per book: book 42 is stored under "read_head_menu_seen_42".
     */
    private static final String KEY_SEEN = "read_head_menu_seen_";

    private final BookModel mBook;

    public ReadHeadMenu(BookModel book) {
        mBook = book;
    }

    /** 1 until the list was once opened for the book (its new entries shown), 0 after. */
    public static int getRedPointCount(int bookId) {
        // The stored flag reads false until show marks the book, so a book whose list was never
        // opened shows one red point.
        return SPHelper.getInstance().getBoolean(KEY_SEEN + bookId, false) ? 0 : 1;
    }

    /**
     * showNotify: the book is a serial with an update reminder, notifyOn its state; share, info:
     * whether those entries show; top and width place the list; hasBookMark picks add or delete;
     * checkIssues shows the error report.
     */
    public void show(Activity activity, final WindowControl control, final ListenerMenuBar listener, boolean showNotify,
            boolean notifyOn, boolean share, boolean info, int top, int width, boolean hasBookMark, boolean checkIssues) {
        // The book is marked seen as soon as the list opens, before any choice. Without a book
        // item, nothing is stored and the red point stays.
        if (mBook != null && mBook.getBookItem() != null) {
            SPHelper.getInstance().setBoolean(KEY_SEEN + mBook.getBookItem().mBookID, true);
        }
        final AbsWindow window = new AbsWindow(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(activity.getResources().getColor(R.color.reader_menu_bg));
        // The bookmark entry always comes first, with id 16 to delete or 3 to add, so the listener
        // can tell the two apart.
        addItem(activity, list, control, listener, hasBookMark ? 16 : 3,
                hasBookMark ? R.string.reader_head_delete_mark : R.string.reader_head_add_mark);
        if (showNotify) {
            // The entry's text offers the opposite of the reminder's current state.
            addItem(activity, list, control, listener, 21, notifyOn ? R.string.reader_head_notify_off : R.string.reader_head_notify_on);
        }
        if (share) {
            addItem(activity, list, control, listener, 23, R.string.reader_head_share);
        }
        if (info) {
            addItem(activity, list, control, listener, 38, R.string.reader_head_book_info);
        }
        if (checkIssues) {
            addItem(activity, list, control, listener, 10, R.string.reader_head_check_issues);
        }
        // The caller gives the width, and the height wraps the entries. The list is aligned to the
        // right edge, top pixels down.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = top;
        window.addView(list, lp);
        control.show(WINDOW_ID, window);
    }

    private static void addItem(Context context, LinearLayout list, final WindowControl control, final ListenerMenuBar listener,
            final int id, int text) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextColor(context.getResources().getColor(R.color.reader_menu_text));
        int pad = Util.dipToPixel2(context, 14);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is closed before the listener hears the choice.
                control.dissmiss(WINDOW_ID);
                // The listener gets this list's WINDOW_ID as the source and the entry's position
                // within the list.
                listener.onMenuBar(WINDOW_ID, id, v.getLeft(), v.getTop());
            }
        });
        list.addView(item);
    }
}
