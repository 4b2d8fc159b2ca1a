/*
 * Loads a book list's comments on open, lists each comment's HTML content as a row and shows the
 * server's total. The editor bar is wired through one listener with three callbacks: one posts the
 * comment, one opens the image picker and one opens the book search in pick mode. The two pickers'
 * replies come back through onActivityResult and are put into the editor by request code. A
 * successful post clears the editor and reloads the comments, which refreshes the count and the
 * result.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.net.ChannelListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book list's comments, and the editor (ZyEditorView, full-screen bar) to write one: text,
 * emoticons, images from the system's picker and books found by ActivityBookListAddBook. The draft
 * stays when the screen closes and comes back when it opens; the comments' count goes back to the
 * caller in the result's extra commentCount.
 */
public class ActivityBookListComment extends ActivityBase {
    public static final String EXTRA_ID = "bookListId";
    public static final String EXTRA_NAME = "bookListName";
    public static final String EXTRA_CAN_ADD = "canAdd";
    /**
     * The same value goes to initControlBar, initBEvent and loadCache.
     */
    static final int ENTRANCE = 1;
    /**
     * The editor's text limit, enforced together with the count view passed alongside it.
     */
    static final int MAX_LENGTH = 500;
    /**
     * Request codes that tell the two pickers' replies apart in onActivityResult.
     */
    private static final int REQUEST_IMG = 1;
    private static final int REQUEST_BOOK = 2;

    /**
     * Read as a String extra, and passed as a String to each BookListRequest call.
     */
    private String mBookListId;
    private ZyEditorView mEditorView;
    private ZyEditText mEditText;
    private LinearLayout mComments;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_comment);
        mBookListId = getIntent().getStringExtra(EXTRA_ID);
        mTitle = (TextView) findViewById(R.id.booklist_comment_title_tv);
        mTitle.setText(getIntent().getStringExtra(EXTRA_NAME));
        mComments = (LinearLayout) findViewById(R.id.booklist_comment_list_ll);
        mEditText = (ZyEditText) findViewById(R.id.booklist_comment_et);
        mEditorView = (ZyEditorView) findViewById(R.id.booklist_comment_editor);
        mEditorView.initControlBar(ENTRANCE, mEditText, MAX_LENGTH, (TextView) findViewById(R.id.booklist_comment_count_tv),
                new ZyEditorHelper.IInteractListener() {
                    @Override
                    public void submit(ZyEditorView view, String text) {
                        comment(text);
                    }

                    @Override
                    public void insertImg(ZyEditorView view) {
                        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMG);
                    }

                    @Override
                    public void insertBook(ZyEditorView view, String bookIds) {
                        // Opened without BOOK_LIST_ID, so the search hands the tapped book back
                        // instead of adding it to a list.
                        startActivityForResult(new Intent(ActivityBookListComment.this, ActivityBookListAddBook.class), REQUEST_BOOK);
                    }
                }, true);
        mEditorView.initBEvent(mBookListId, getIntent().getStringExtra(EXTRA_NAME), ENTRANCE);
        mEditorView.initAuthInsertImg(false, null);
        mEditText.loadCache(ENTRANCE);
        mEditorView.setVisibility(android.view.View.VISIBLE);
        loadComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor gets the lifecycle calls: onResume after super here, onPause before super
        // below.
        mEditorView.onResume();
    }

    @Override
    protected void onPause() {
        mEditorView.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a reply without data inserts nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_IMG && data.getData() != null) {
            Uri uri = data.getData();
            // The image goes in by its URI string, with the URI's last path segment as its name.
            mEditorView.inputImg(uri.toString(), uri.getLastPathSegment());
        } else if (requestCode == REQUEST_BOOK) {
            // Reads the four extras that ActivityBookListAddBook sets in pick mode; a missing id
            // reads as 0.
            mEditorView.inputBookItem(data.getIntExtra(ActivityBookListAddBook.EXTRA_BOOK_ID, 0),
                    data.getStringExtra(ActivityBookListAddBook.EXTRA_BOOK_NAME),
                    data.getStringExtra(ActivityBookListAddBook.EXTRA_AUTHOR),
                    data.getStringExtra(ActivityBookListAddBook.EXTRA_PIC));
        }
    }

    private void loadComments() {
        new BookListRequest().requestComments(mBookListId, new ChannelListener() {
            @Override
            public void onChannelEvent(int eventType, final Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showComments(data instanceof String ? (String) data : null);
                    }
                });
            }
        });
    }

    private void showComments(String data) {
        try {
            JSONObject body = new JSONObject(data).getJSONObject("body");
            JSONArray comments = body.getJSONArray("comments");
            // The old rows are cleared only after body and comments are parsed, so an unusable
            // reply keeps the previous list.
            mComments.removeAllViews();
            for (int i = 0; i < comments.length(); i++) {
                JSONObject c = comments.getJSONObject(i);
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.booklist_comment_item, mComments, false);
                // Each comment's content is HTML and is turned into styled text by
                // ZyEditorHelper.fromHtml.
                row.setText(ZyEditorHelper.fromHtml(c.getString("content")));
                mComments.addView(row);
            }
            // The count comes from the server's total, not from the number of rows shown.
            setCount(body.getInt("total"));
        } catch (JSONException | NullPointerException e) {
            APP.showToast(R.string.tip_net_error);
        }
    }

    private void setCount(int count) {
        ((TextView) findViewById(R.id.booklist_comment_num_tv)).setText(getString(R.string.booklist_comment_num, count));
        // Each load overwrites the result, so the caller receives the latest total when the screen
        // closes.
        setResult(RESULT_OK, new Intent().putExtra("commentCount", count));
    }

    private void comment(String text) {
        new BookListRequest().comment(mBookListId, text, new ChannelListener() {
            @Override
            public void onChannelEvent(int eventType, final Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply that is not a String throws ClassCastException here and is
                            // caught with the parse errors.
                            JSONObject reply = new JSONObject((String) data);
                            if (reply.getInt("code") == 0) {
                                // On success the editor is told first, then the field is emptied,
                                // and the reload refreshes rows, count and result.
                                mEditorView.submitSuccess();
                                mEditText.setText("");
                                APP.showToast(R.string.booklist_comment_sucess);
                                loadComments();
                            } else {
                                // A non-zero code shows the server's msg and keeps the text in the
                                // field for another try.
                                APP.showToast(reply.getString("msg"));
                            }
                        } catch (JSONException | ClassCastException | NullPointerException e) {
                            APP.showToast(R.string.tip_net_error);
                        }
                    }
                });
            }
        });
    }
}
