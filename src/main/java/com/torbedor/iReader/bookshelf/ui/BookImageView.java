/*
 * Builds one shelf cell's views in code: a cover frame holding either a single cover or a
 * two-column grid of folder covers, with an update badge and a check mark on top, and a name line
 * and a progress line below. bind takes a ShelfAdapter.Cell, keeps its books and folder name, and
 * switches between the book and folder layouts. It asks ShelfManager which books are selected to
 * set the check. The public static sizes give the cover and row geometry shared by all cells.
 * isChecked, getNameText and getProgressText read back the state that the last bind left.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell of the shelf: a book (its cover, name and progress) or a folder (the covers of its first
 * books, its name and count), with a check mark while the shelf is edited.
 */
public class BookImageView extends LinearLayout {
    public static final int BOOK_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with);
    /**
     * Keeps the cover at a 3:4 width to height ratio with integer division. For example, a width
     * of 90 px gives 120 px, and a width of 100 px gives 133 px.
     */
    public static final int BOOK_HEIGHT = BOOK_WIDTH * 4 / 3;
    /**
     * Starts equal to BOOK_WIDTH, but the layout in this class always uses BOOK_WIDTH, not this
     * field.
     */
    public static int bookWidth = BOOK_WIDTH;
    /** The cover's place inside the cell. */
    public static int leftOffset = 0;
    public static int topOffset = Util.dipToPixel(APP.getAppContext(), 12);
    public static int bottomOffset = 0;
    /** How far outside the screen a book that is not in view starts its open animation. */
    public static int hiddenOffset = BOOK_HEIGHT;
    /** A row of cells: the cover with the two text lines and the gap under them. */
    public static int sItemHeight = BOOK_HEIGHT + Util.dipToPixel(APP.getAppContext(), 62);
    public static int sRowHeight = sItemHeight;

    /**
     * bind assigns the cell's own list here rather than building a new one, so this list is the
     * same object as cell.books.
     */
    public List<BookItemHolder> holders = new ArrayList<>();
    /**
     * Null for a book cell; isFolder and the choice of layout in bind depend on that.
     */
    private String mFolder;
    private final FrameLayout mCoverFrame;
    private final ImageView mCover;
    private final GridLayout mFolderCovers;
    private final ImageView mCheck;
    private final TextView mUpdate;
    private final TextView mName;
    private final TextView mProgress;

    public BookImageView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Util.dipToPixel(context, 4);
        // The top padding is three times 4 dp, or 12 dp, the same amount as topOffset.
        setPadding(0, pad * 3, 0, 0);
        mCoverFrame = new FrameLayout(context);
        addView(mCoverFrame, new LayoutParams(BOOK_WIDTH, BOOK_HEIGHT));
        mCover = new ImageView(context);
        mCover.setScaleType(ImageView.ScaleType.FIT_XY);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The cover and the folder grid both fill the
        // frame, and bind makes only one of them visible.
        mCoverFrame.addView(mCover, new FrameLayout.LayoutParams(-1, -1));
        mFolderCovers = new GridLayout(context);
        mFolderCovers.setColumnCount(2);
        mFolderCovers.setBackgroundResource(R.drawable.bookshelf_folder_bg);
        mFolderCovers.setPadding(pad, pad, pad, pad);
        mCoverFrame.addView(mFolderCovers, new FrameLayout.LayoutParams(-1, -1));
        mUpdate = new TextView(context);
        mUpdate.setText(R.string.bookshelf_update_mark);
        mUpdate.setTextColor(Color.WHITE);
        mUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mUpdate.setBackgroundResource(R.drawable.bg_shape_red);
        mUpdate.setPadding(pad, 0, pad, 0);
        mCoverFrame.addView(mUpdate, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        mCheck = new ImageView(context);
        // The 22 dp check sits at the frame's bottom end corner. It is added last, so it draws
        // over the cover, the grid and the badge.
        mCoverFrame.addView(mCheck, new FrameLayout.LayoutParams(Util.dipToPixel(context, 22), Util.dipToPixel(context, 22),
                Gravity.BOTTOM | Gravity.END));
        // The text lines are added after the cover frame, so they stack below it: the name first,
        // then the progress.
        mName = text(context, 13, 0xff333333);
        mProgress = text(context, 11, 0xff999999);
    }

    private TextView text(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each text line is exactly BOOK_WIDTH wide, so single-line text is cut at the cover's
        // width.
        addView(view, new LayoutParams(BOOK_WIDTH, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** The cell's first (for a book, its only) book. */
    public BookItemHolder getHolder() {
        // Returns null for an empty list. The book branch of bind uses this result without a
        // check, so a book cell must hold at least one holder.
        return holders.isEmpty() ? null : holders.get(0);
    }

    public boolean isFolder() {
        return mFolder != null;
    }

    public String getFolderName() {
        return mFolder;
    }

    public void bind(ShelfAdapter.Cell cell, boolean editMode) {
        holders = cell.books;
        mFolder = cell.folder;
        ShelfManager manager = ShelfManager.getInstance();
        mName.setTextColor(ThemeManager.getInstance().getColor(R.color.bookshelf_text_color));
        if (isFolder()) {
            mCover.setVisibility(GONE);
            mFolderCovers.setVisibility(VISIBLE);
            // Clears the previous covers so that binding the same view again does not add new
            // covers on top of the old ones.
            mFolderCovers.removeAllViews();
            // Each mini cover is half of BOOK_WIDTH less 12 dp. For example, with BOOK_WIDTH 100
            // px and 12 dp equal to 24 px, the width is 38 px and the height is 38 * 4 / 3 = 50
            // px.
            int mini = (BOOK_WIDTH - Util.dipToPixel(getContext(), 12)) / 2;
            int selected = 0;
            // Only the first four books get a mini cover, but selection is counted over every book
            // in the folder.
            for (int i = 0; i < holders.size(); i++) {
                if (i < 4) {
                    ImageView cover = new ImageView(getContext());
                    Util.setCover(cover, holders.get(i).coverPath);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    lp.width = mini;
                    lp.height = mini * 4 / 3;
                    lp.setMargins(1, 1, 1, 1);
                    mFolderCovers.addView(cover, lp);
                }
                if (manager.isSelected(holders.get(i))) {
                    selected++;
                }
            }
            mName.setText(mFolder);
            mProgress.setText(getResources().getString(R.string.bookshelf_folder_count, holders.size()));
            mUpdate.setVisibility(GONE);
            // A folder shows as checked only when every one of its books is selected. An empty
            // folder has selected equal to 0, so it is never checked.
            showCheck(editMode, selected > 0 && selected == holders.size());
        } else {
            BookItemHolder holder = getHolder();
            mFolderCovers.setVisibility(GONE);
            mCover.setVisibility(VISIBLE);
            Util.setCover(mCover, holder.coverPath);
            mName.setText(holder.bookName);
            // The percent is readPercent times 100, rounded. For example, 0.456 gives 46.
            mProgress.setText(holder.hasRead
                    ? getResources().getString(R.string.bookshelf_read_percent, Math.round(holder.readPercent * 100))
                    : getResources().getString(R.string.bookshelf_unread));
            // The badge appears only when at least one new chapter is counted.
            mUpdate.setVisibility(holder.newChapCount > 0 ? VISIBLE : GONE);
            showCheck(editMode, manager.isSelected(holder));
        }
    }

    private void showCheck(boolean editMode, boolean checked) {
        // Outside edit mode the check is hidden, but its selected state is still set. isChecked
        // then returns false because it also requires the check to be visible.
        mCheck.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mCheck.setImageResource(checked ? R.drawable.bookshelf_check_on : R.drawable.bookshelf_check_off);
        mCheck.setSelected(checked);
    }

    public boolean isChecked() {
        return mCheck.getVisibility() == VISIBLE && mCheck.isSelected();
    }

    public CharSequence getNameText() {
        return mName.getText();
    }

    public CharSequence getProgressText() {
        return mProgress.getText();
    }
}
