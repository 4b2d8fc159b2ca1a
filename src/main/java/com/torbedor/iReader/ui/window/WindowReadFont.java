/*
 * Builds the font window's view from state set beforehand. setListener gives the starting size and
 * ListenerFont, setUserSet the selected names, and setSummaryMap the theme, style and layout maps.
 * All are read in build, so they must be set before it. The size buttons step by one dip within 12
 * to 40 dip and report each real change. The language and vertical toggles flip only when the
 * listener returns true. The theme and style rows get one button per map entry, tagged with its
 * ReadStyleSummary so markSelected can find the current one by name. The reading mode view from
 * the WindowReadType made in the constructor goes below them.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.ReadStyleSummary;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerStyleItem;
import com.vellelor.iReader.shiguang.R;

import java.util.Map;

/**
 * The font and look window: the text size, more fonts, traditional/simplified Chinese, the
 * vertical layout, the themes (state 1) and the styles (state 2), and under them the reading
 * mode part (WindowReadType).
 */
public class WindowReadFont extends WindowBase {
    /** The theme list's scroll position, kept while the book is open. */
    public static int gLastItemIndex;

    /**
     * Passed to the style item listener with each tap, so it can tell a theme-row tap from a
     * style-row tap.
     */
    private static final int STATE_THEME = 1;
    private static final int STATE_STYLE = 2;

    private final BookModel mBook;
    /**
     * A value of 1 makes the language toggle start selected.
     */
    private final int mLanguageMode;
    /** 0: the book leaves the direction free, 1 fixed horizontal, 2 fixed vertical. */
    private final int mLayoutFlag;
    private final WindowReadType mReadType;
    private int mFontSize;
    private ListenerFont mListener;
    private ListenerStyleItem mStyleListener;
    /**
     * Theme and style names that markSelected compares against ReadStyleSummary.name.
     */
    private String mTheme;
    private String mLayout;
    private String mStyle;
    private Map<String, ReadStyleSummary> mThemes;
    private Map<String, ReadStyleSummary> mStyles;
    private Map<String, ReadStyleSummary> mLayouts;
    private TextView mSizeView;
    private LinearLayout mThemeRow;
    private LinearLayout mStyleRow;

    public WindowReadFont(Context context, BookModel book, int languageMode, int layoutFlag) {
        super(context);
        mBook = book;
        mLanguageMode = languageMode;
        mLayoutFlag = layoutFlag;
        mReadType = new WindowReadType(context);
    }

    public void setListener(int fontSize, ListenerFont listener) {
        mFontSize = fontSize;
        mListener = listener;
    }

    public void setUserSet(String theme, String layout, String style) {
        mTheme = theme;
        mLayout = layout;
        mStyle = style;
    }

    public <T extends ReadStyleSummary> void setSummaryMap(Map<String, T> themes, Map<String, T> styles, Map<String, T> layouts) {
        mThemes = (Map<String, ReadStyleSummary>) themes;
        mStyles = (Map<String, ReadStyleSummary>) styles;
        mLayouts = (Map<String, ReadStyleSummary>) layouts;
    }

    public void setListenerStyleItem(ListenerStyleItem listener) {
        mStyleListener = listener;
    }

    public WindowReadType getWindowReadType() {
        return mReadType;
    }

    /** The layout that goes with a style (they share their names). */
    public ReadStyleSummary getStyle2Layout(String style) {
        // A style with no layout entry, or no layout map at all, gets a new summary built from the
        // style name alone.
        ReadStyleSummary layout = mLayouts == null ? null : mLayouts.get(style);
        return layout != null ? layout : new ReadStyleSummary(style, style);
    }

    /**
     * Also called from taps in fillRow; before build the row is null, so only the name is stored.
     */
    public void changeThemeSelected(ConfigSummary summary) {
        mTheme = summary.name;
        markSelected(mThemeRow, mTheme);
    }

    public void changeStyleSelected(ConfigSummary summary) {
        mStyle = summary.name;
        markSelected(mStyleRow, mStyle);
    }

    private static void markSelected(LinearLayout row, String name) {
        if (row == null) {
            return;
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            // Each child must carry a ReadStyleSummary tag, as fillRow sets; the selected item is
            // fully opaque and the rest are at half alpha.
            boolean selected = ((ReadStyleSummary) v.getTag()).name.equals(name);
            v.setSelected(selected);
            v.setAlpha(selected ? 1f : 0.5f);
        }
    }

    private void fillRow(LinearLayout row, Map<String, ReadStyleSummary> items, final int state, String selected) {
        if (items == null) {
            return;
        }
        // Buttons follow the map's iteration order, each taking an equal share of the row width
        // (width 0, weight 1).
        for (final ReadStyleSummary item : items.values()) {
            TextView v = (TextView) mInflater.inflate(R.layout.read_font_item, row, false);
            v.setText(item.summary);
            v.setTag(item);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mStyleListener != null) {
                        mStyleListener.onStyleItemClick(item, state);
                    }
                    // An item named theme_user is reported to the listener but not marked here, so
                    // the old selection stays until changeThemeSelected or changeStyleSelected is
                    // called from outside.
                    if (state == STATE_THEME && !item.name.equals("theme_user")) {
                        changeThemeSelected(item);
                    } else if (state == STATE_STYLE && !item.name.equals("theme_user")) {
                        changeStyleSelected(item);
                    }
                }
            });
            row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        markSelected(row, selected);
    }

    private void changeSize(int delta) {
        // Bounds and step all come from dipToPixel2. E.g. if 12, 40 and 1 come to 24, 80 and 2,
        // size 79 going bigger clamps to 80. From 80, a further tap leaves the size unchanged, so
        // nothing is reported.
        int min = Util.dipToPixel2(getContext(), 12);
        int max = Util.dipToPixel2(getContext(), 40);
        int size = Math.max(min, Math.min(max, mFontSize + delta));
        if (size != mFontSize) {
            mFontSize = size;
            mSizeView.setText(String.valueOf(size));
            if (mListener != null) {
                mListener.onChangeFontSize(size);
            }
        }
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_font, null);
        mSizeView = (TextView) root.findViewById(R.id.read_font_size);
        mSizeView.setText(String.valueOf(mFontSize));
        final int step = Util.dipToPixel2(getContext(), 1);
        root.findViewById(R.id.read_font_smaller).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSize(-step);
            }
        });
        root.findViewById(R.id.read_font_bigger).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSize(step);
            }
        });
        root.findViewById(R.id.read_font_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.tryLoadFont();
                }
            }
        });
        final TextView fanjian = (TextView) root.findViewById(R.id.read_font_fanjian);
        fanjian.setSelected(mLanguageMode == 1);
        fanjian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeLanguage gets the state before the flip, and the toggle flips only when it
                // returns true.
                if (mListener != null && mListener.changeLanguage(v.isSelected())) {
                    v.setSelected(!v.isSelected());
                }
            }
        });
        TextView vertical = (TextView) root.findViewById(R.id.read_font_vertical);
        // Shown selected when the book fixes vertical (2), or leaves it free (0) and the reading
        // config has vertical layout on; flag 1 starts unselected.
        vertical.setSelected(mLayoutFlag == 2 || (mLayoutFlag == 0
                && com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mIsVLayout));
        vertical.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the language toggle, changeHVLayout is given the wanted new state.
                if (mListener != null && mListener.changeHVLayout(!v.isSelected())) {
                    v.setSelected(!v.isSelected());
                }
            }
        });
        mThemeRow = (LinearLayout) root.findViewById(R.id.read_font_themes);
        mStyleRow = (LinearLayout) root.findViewById(R.id.read_font_styles);
        // A null map leaves its row empty; the selected names come from setUserSet.
        fillRow(mThemeRow, mThemes, STATE_THEME, mTheme);
        fillRow(mStyleRow, mStyles, STATE_STYLE, mStyle);
        ((ViewGroup) root.findViewById(R.id.read_font_type)).addView(mReadType.createView(mInflater));
        addButtom(root, 0);
    }
}
