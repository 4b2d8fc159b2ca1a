/*
 * Builds two rows of round colour swatches plus a picture button and a restore button, and reports
 * each tap to an OnViewClickListener together with the one ConfigSummary this window owns. fill
 * creates one swatch per colour in the arrays and tags it with its ARGB int, so the listener can
 * read the chosen colour from the view. A tap dims the other swatches of that row. Selection
 * exists only as view alpha, so resetCurrentTheme restores full alpha to both rows; restore calls
 * it after notifying the listener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The custom theme window: text colours (item type 1) and background colours (item type 2), each
 * a swatch tagged with its colour; a picture of one's own (view type 3) and the restore of the
 * custom theme's stored colours (view type 4). All apply to the user's theme ("theme_user").
 */
public class WindowCustomBackgroundTheme extends WindowBase {

    public interface OnViewClickListener {
        void onItemClick(View v, int viewtype, ConfigSummary summry);

        void onViewClick(View v, int type, ConfigSummary summry);
    }

    /**
     * Each array holds five ARGB colours, and each entry becomes one swatch in that order, so
     * adding a colour adds a swatch.
     */
    private static final int[] FONT_COLORS = {0xFF333333, 0xFF5A4A3A, 0xFF2E3D2F, 0xFF263340, 0xFF999999};
    private static final int[] BG_COLORS = {0xFFF5EFDC, 0xFFE8E3D7, 0xFFCCE8CF, 0xFFDCE7F2, 0xFF1E1E1E};

    /**
     * The same summary instance is passed on every callback, so changes a listener makes to it are
     * seen on later taps.
     */
    private final ConfigSummary mCustomSummary = new ConfigSummary(ReadStyle.USER, "");
    private OnViewClickListener mListener;
    private LinearLayout mFontRow;
    private LinearLayout mBgRow;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        mListener = listener;
    }

    public ConfigSummary getCustomSummary() {
        return mCustomSummary;
    }

    /** Where the window shows: the screen's direction, the immersive mode and the page's size. */
    public void setWindowInfo(boolean portrait, boolean immersive, int width, int height) {
        // Of the four arguments, only the immersive flag is stored.
        isImmersive = immersive;
    }

    /** Clears the swatches' selection after the theme was changed elsewhere (a picture picked). */
    public void resetCurrentTheme() {
        select(mFontRow, null);
        select(mBgRow, null);
    }

    private static void select(LinearLayout row, View chosen) {
        // The rows are null until build, so a reset before then does nothing.
        if (row == null) {
            return;
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            // With chosen null, every swatch is opaque. Otherwise the tapped swatch is opaque and
            // the rest of that row drop to 0.4, while the other row keeps its state.
            row.getChildAt(i).setAlpha(row.getChildAt(i) == chosen || chosen == null ? 1f : 0.4f);
        }
    }

    private void fill(final LinearLayout row, int[] colors, final int viewtype) {
        // Swatches are 28dp circles with a right margin of half their size (14dp), vertically
        // centred in the row.
        int size = Util.dipToPixel2(getContext(), 28);
        for (int color : colors) {
            View swatch = new View(getContext());
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(color);
            d.setStroke(Util.dipToPixel2(getContext(), 1), 0xFF888888);
            swatch.setBackgroundDrawable(d);
            // The tag is the boxed colour int, which the listener reads back from v.
            swatch.setTag(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(row, v);
                    if (mListener != null) {
                        mListener.onItemClick(v, viewtype, mCustomSummary);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = size / 2;
            lp.gravity = android.view.Gravity.CENTER_VERTICAL;
            row.addView(swatch, lp);
        }
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_custom_theme, null);
        mFontRow = (LinearLayout) root.findViewById(R.id.read_theme_font_colors);
        mBgRow = (LinearLayout) root.findViewById(R.id.read_theme_bgs);
        fill(mFontRow, FONT_COLORS, 1);
        fill(mBgRow, BG_COLORS, 2);
        root.findViewById(R.id.read_theme_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewClick(v, 3, mCustomSummary);
                }
            }
        });
        root.findViewById(R.id.read_theme_restore).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewClick(v, 4, mCustomSummary);
                }
                // Runs after the listener, so once the stored colours are restored, no swatch is
                // shown as chosen.
                resetCurrentTheme();
            }
        });
        // WRAP_CONTENT is negative, so addButtom takes its wrap-content branch, just as it does
        // for 0.
        addButtom(root, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
