/*
 * Search panel driven by a Searcher. startSearch trims the input, ignores empty text, hides the
 * keyboard, saves the keyword to the record and hands it to the Searcher. The adapter reads
 * results straight from the Searcher's getItems(). The onSearch callbacks refresh the list and the
 * status line, which works as the search-more button until onSearchEnd sets mEnd. Up to five
 * recent keywords are kept newline-joined in SPHelper and shown as tappable views that run the
 * search again. The item listener and bottom padding may be set before or after build.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The search window: a keyword (the last ones offered), the places found, listed with their
 * chapters, and "search more" until the book's end. A tap on a place goes through the reader's
 * item listener.
 */
public class WindowReadSearch extends AbsWindow {
    /**
     * Keywords are stored newest first, joined by newline.
     */
    private static final String KEY_RECORD = "read_search_record";
    private static final int RECORD_MAX = 5;

    public boolean mIsScreenPortrait = true;
    /**
     * Null until build; the onSearch callbacks use it and mStatus without checks, so they need the
     * window built.
     */
    public BaseAdapter mSearchBaseAdapter;

    private final Searcher mSearcher;
    private View mRoot;
    private EditText mInput;
    private ListView mListView;
    private TextView mStatus;
    private LinearLayout mRecordRow;
    private AdapterView.OnItemClickListener mItemListener;
    private int mContentPadding;
    /**
     * Set by onSearchEnd and cleared by onSearchChange; while set, tapping the status asks for
     * nothing more.
     */
    private boolean mEnd;

    public WindowReadSearch(Activity activity, Searcher searcher) {
        super(activity);
        mSearcher = searcher;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemListener = listener;
        // Before build the listener is only kept, and build attaches it.
        if (mListView != null) {
            mListView.setOnItemClickListener(listener);
        }
    }

    /** Room at the bottom for the navigation bar. */
    public void setContentPadding(int bottom) {
        mContentPadding = bottom;
        if (mRoot != null) {
            mRoot.setPadding(0, 0, 0, bottom);
        }
    }

    /** Offers the last keywords searched. */
    public void loadSearchRecord() {
        if (mRecordRow == null) {
            return;
        }
        mRecordRow.removeAllViews();
        String record = SPHelper.getInstance().getString(KEY_RECORD, "");
        // An empty record splits into no pieces, so the row stays empty.
        for (final String word : TextUtils.split(record, "\n")) {
            // Skips empty pieces left by two separators in a row.
            if (word.isEmpty()) {
                continue;
            }
            TextView v = new TextView(getContext());
            v.setText(word);
            int pad = Util.dipToPixel2(getContext(), 8);
            v.setPadding(pad, pad, pad, pad);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Going through startSearch also moves the tapped word to the front of the
                    // record and rebuilds this row.
                    mInput.setText(word);
                    startSearch();
                }
            });
            mRecordRow.addView(v);
        }
    }

    /**
     * The new word goes first, then earlier entries in order, dropping blanks and its own repeat,
     * up to five in all. E.g. record a,b,c,d,e with word c gives c,a,b,d,e, and with word f gives
     * f,a,b,c,d.
     */
    private void saveRecord(String word) {
        StringBuilder sb = new StringBuilder(word);
        int n = 1;
        for (String w : TextUtils.split(SPHelper.getInstance().getString(KEY_RECORD, ""), "\n")) {
            if (!w.isEmpty() && !w.equals(word) && n < RECORD_MAX) {
                sb.append('\n').append(w);
                n++;
            }
        }
        SPHelper.getInstance().setString(KEY_RECORD, sb.toString());
    }

    public void hideInput() {
        if (mInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
    }

    private void startSearch() {
        // Trimmed, so blank input starts nothing and leaves the record unchanged.
        String word = mInput.getText().toString().trim();
        if (word.isEmpty()) {
            return;
        }
        hideInput();
        saveRecord(word);
        // Rebuilds the record row so the new keyword shows at once.
        loadSearchRecord();
        mSearcher.search(word);
    }

    public void onSearchStart() {
        mStatus.setText(R.string.reader_search_searching);
    }

    public void onSearchChange() {
        // A changed result set may have more to find, so the status tap asks for more again.
        mEnd = false;
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    /** A round found places and more of the book is left. */
    public void onSearchOK() {
        mSearchBaseAdapter.notifyDataSetChanged();
        mStatus.setText(R.string.reader_search_more);
    }

    public void onSearchEnd(boolean found) {
        mEnd = true;
        mSearchBaseAdapter.notifyDataSetChanged();
        // The message follows the adapter's count: none for an empty list, end otherwise.
        mStatus.setText(mSearchBaseAdapter.getCount() == 0 ? R.string.reader_search_none : R.string.reader_search_end);
    }

    @Override
    protected void build(int id) {
        super.build(id);
        mRoot = inflate(getContext(), R.layout.read_search, null);
        // Applies bottom padding that was set before build.
        mRoot.setPadding(0, 0, 0, mContentPadding);
        mInput = (EditText) mRoot.findViewById(R.id.read_search_input);
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        mRoot.findViewById(R.id.read_search_go).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        mRecordRow = (LinearLayout) mRoot.findViewById(R.id.read_search_record);
        mStatus = (TextView) mRoot.findViewById(R.id.read_search_status);
        mStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mEnd) {
                    mSearcher.searchMore();
                }
            }
        });
        mListView = (ListView) mRoot.findViewById(R.id.read_search_list);
        mSearchBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reads the Searcher's list on each call, so notifyDataSetChanged is enough after
                // it changes.
                return mSearcher.getItems().size();
            }

            @Override
            public SearchItem getItem(int position) {
                return mSearcher.getItems().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reused rows are refilled: the summary goes in the title view and the chapter
                // name in the detail view.
                if (convertView == null) {
                    convertView = inflate(getContext(), R.layout.read_catalog_item, null);
                }
                SearchItem item = getItem(position);
                ((TextView) convertView.findViewById(R.id.read_catalog_title)).setText(item.mSummary);
                ((TextView) convertView.findViewById(R.id.read_catalog_detail)).setText(item.mChapName);
                return convertView;
            }
        };
        mListView.setAdapter(mSearchBaseAdapter);
        if (mItemListener != null) {
            mListView.setOnItemClickListener(mItemListener);
        }
        addView(mRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Refills the input with the Searcher's current keyword without searching again.
        if (!TextUtils.isEmpty(mSearcher.getKeyword())) {
            mInput.setText(mSearcher.getKeyword());
        }
    }
}
