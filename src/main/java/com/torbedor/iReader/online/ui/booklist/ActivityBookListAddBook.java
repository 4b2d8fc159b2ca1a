/*
 * Runs a keyword search and lists each found book as a tappable row. A tap either returns the book
 * to the caller or sends an add request, depending on whether a positive list id came in. Both
 * network replies arrive through a ChannelListener and are moved to the UI thread before any view
 * or field is touched. A count of the list's books, taken from the intent, blocks adding at the
 * limit before a request is sent. A flag blocks a second add while one is in flight.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.net.ChannelListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a book by its name or author. With a book list (extra BOOK_LIST_ID) the tapped book is added
 * to it (the list holds 300 at most); without one (the editor's book insert) the tapped book is handed
 * back in the result's extras bookId, bookName, author and pic.
 */
public class ActivityBookListAddBook extends ActivityBase {
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_AUTHOR = "author";
    public static final String EXTRA_PIC = "pic";
    private static final int MAX_BOOK_COUNT = 300;

    /**
     * Zero or below (0 when the extra is missing) means pick mode: the tapped book is returned
     * instead of added.
     */
    private int mBookListId;
    /**
     * Taken from the caller and raised only after a successful add, which also finishes the
     * screen.
     */
    private int mBookCount;
    private EditText mKeyword;
    private LinearLayout mResults;
    private boolean mAdding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_add_book);
        mBookListId = getIntent().getIntExtra("BOOK_LIST_ID", 0);
        mBookCount = getIntent().getIntExtra("BOOK_LIST_BOOK_COUNT", 0);
        String listName = getIntent().getStringExtra("BOOK_LIST_NAME");
        ((TextView) findViewById(R.id.booklist_add_title_tv)).setText(listName == null
                ? getString(R.string.booklist_add_book_pick) : getString(R.string.booklist_add_book_to, listName));
        mKeyword = (EditText) findViewById(R.id.booklist_add_keyword_et);
        mResults = (LinearLayout) findViewById(R.id.booklist_add_result_ll);
        findViewById(R.id.booklist_add_search_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only surrounding blanks are trimmed; an empty keyword is still sent.
                search(mKeyword.getText().toString().trim());
            }
        });
    }

    private void search(String keyword) {
        new BookListRequest().searchBooks(keyword, new ChannelListener() {
            @Override
            public void onChannelEvent(int eventType, final Object data) {
                // Whatever event arrives, its data goes to showResults; data that is not a String
                // becomes null there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(data instanceof String ? (String) data : null);
                    }
                });
            }
        });
    }

    private void showResults(String data) {
        // Old rows are cleared before parsing, so a failed search leaves the list empty.
        mResults.removeAllViews();
        try {
            // A reply that can't be parsed, or a book without name or author (getString throws),
            // lands in the catch and shows the network-error toast. Rows added before the bad book
            // stay.
            JSONArray books = new JSONObject(data).getJSONArray("body");
            for (int i = 0; i < books.length(); i++) {
                final JSONObject book = books.getJSONObject(i);
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.booklist_add_book_item, mResults, false);
                row.setText(book.getString("name") + " · " + book.getString("author"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choose(book);
                    }
                });
                mResults.addView(row);
            }
            // A successful reply with an empty body array shows the nothing-found toast instead.
            if (books.length() == 0) {
                APP.showToast(R.string.booklist_add_book_none);
            }
        } catch (JSONException | NullPointerException e) {
            APP.showToast(R.string.tip_net_error);
        }
    }

    private void choose(final JSONObject book) {
        // Pick mode: the book's id, name, author and cover go back as extras; missing keys give 0
        // or "".
        if (mBookListId <= 0) {
            Intent data = new Intent();
            data.putExtra(EXTRA_BOOK_ID, book.optInt("id"));
            data.putExtra(EXTRA_BOOK_NAME, book.optString("name"));
            data.putExtra(EXTRA_AUTHOR, book.optString("author"));
            data.putExtra(EXTRA_PIC, book.optString("cover"));
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // Example: a list opened with 300 books shows the limit toast and sends no request.
        if (mBookCount >= MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return;
        }
        // Ignores further taps while an add request is pending.
        if (mAdding) {
            return;
        }
        mAdding = true;
        new BookListRequest().addBook(String.valueOf(mBookListId), book.optInt("id"), new ChannelListener() {
            @Override
            public void onChannelEvent(int eventType, final Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the reply is read, so a failed add allows another try.
                        mAdding = false;
                        added(data instanceof String ? (String) data : null);
                    }
                });
            }
        });
    }

    private void added(String data) {
        try {
            JSONObject reply = new JSONObject(data);
            // Only code 0 counts as success; any other code shows the server's msg and the screen
            // stays open.
            if (reply.getInt("code") == 0) {
                mBookCount++;
                APP.showToast(R.string.booklist_add_book_sucess);
                setResult(RESULT_OK);
                finish();
            } else {
                APP.showToast(reply.getString("msg"));
            }
        } catch (JSONException | NullPointerException e) {
            APP.showToast(R.string.tip_net_error);
        }
    }
}
