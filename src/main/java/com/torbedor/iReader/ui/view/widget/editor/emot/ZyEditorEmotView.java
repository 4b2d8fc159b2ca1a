/*
 * Lays out the plain emoticon set as a scrollable grid of square text keys, with a delete key
 * last. Each entry of the string array is split on "|" into a name and the characters it writes. A
 * tap looks up the nearest ZyEditorView among the panel's ancestors and hands it the pack and the
 * tapped emoticon, or asks it to delete. The panel starts invisible, and showEmot and hideEmot
 * switch it.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.vellelor.iReader.shiguang.R;

/**
 * The editor's emoticon panel: the plain emoticon set (array zyeditor_emots, "name|characters") in a
 * grid, and a delete key. A tap goes to the ZyEditorView that holds the panel.
 */
public class ZyEditorEmotView extends LinearLayout {
    /**
     * Handed with every tap to ZyEditorView.clickEmot; its id and show size are fixed at 1, and
     * its emots list fills in the array's order.
     */
    private final EmotPackInfo mPack = new EmotPackInfo();
    private String mBookId;
    private String mBookName;
    private int mEntrance;

    public ZyEditorEmotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPack.id = 1;
        mPack.show_width = 1;
        mPack.show_height = 1;
        // Each entry must hold a "|" with the characters after it, or parts[1] is out of bounds.
        String[] emots = getResources().getStringArray(R.array.zyeditor_emots);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(EmotLayoutConfig.COLUMNS);
        // Keys are square, a seventh of the screen's width: 1080 px wide gives 1080 / 7 = 154 px
        // keys, with integer division.
        int size = getResources().getDisplayMetrics().widthPixels / EmotLayoutConfig.COLUMNS;
        for (int i = 0; i < emots.length; i++) {
            // The bar is escaped because split takes a regular expression, where a bare "|" means
            // alternation.
            String[] parts = emots[i].split("\\|");
            final EmotInfo info = new EmotInfo();
            // Ids count from 1 in array order.
            info.id = i + 1;
            info.name = parts[0];
            info.sticker_str = parts[1];
            mPack.emots.add(info);
            grid.addView(key(info.sticker_str, info.name, size, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor is looked up at tap time because the panel has no parent yet
                    // while its constructor runs.
                    ZyEditorView editor = editor();
                    if (editor != null) {
                        editor.clickEmot(mPack, info);
                    }
                }
            }));
        }
        // Added after all emoticons, so it fills the grid's last cell; its null name makes its own
        // text the content description.
        grid.addView(key(getResources().getString(R.string.editor_emot_delete), null, size, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZyEditorView editor = editor();
                if (editor != null) {
                    editor.delEmot();
                }
            }
        }));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // INVISIBLE, unlike GONE, keeps the panel's space in the layout while hidden.
        setVisibility(INVISIBLE);
    }

    private TextView key(String text, String name, int size, OnClickListener listener) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setTextSize(22);
        key.setGravity(Gravity.CENTER);
        // Screen readers speak the emoticon's name rather than its characters.
        key.setContentDescription(name == null ? text : name);
        key.setOnClickListener(listener);
        key.setLayoutParams(new GridLayout.LayoutParams(new LayoutParams(size, size)));
        return key;
    }

    private ZyEditorView editor() {
        // Walks up from the direct parent; null when no ancestor is a ZyEditorView, and then taps
        // do nothing.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof ZyEditorView) {
                return (ZyEditorView) p;
            }
        }
        return null;
    }

    public void showEmot() {
        setVisibility(VISIBLE);
    }

    public void hideEmot() {
        setVisibility(INVISIBLE);
    }

    public boolean isEmotHidden() {
        // GONE counts as hidden too.
        return getVisibility() != VISIBLE;
    }

    /** Lays the panel out again at the height its layout params were given. */
    public void refreshLayout() {
        requestLayout();
    }

    public void initBEvent(String bookId, String bookName, int entrance) {
        mBookId = bookId;
        mBookName = bookName;
        mEntrance = entrance;
    }

    public void setEntrance(int entrance) {
        mEntrance = entrance;
    }
}
