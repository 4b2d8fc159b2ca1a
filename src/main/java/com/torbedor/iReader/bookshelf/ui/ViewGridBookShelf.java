package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.torbedor.iReader.bookshelf.item.BookItemHolder;

import shelflistener.ShelfNotifyListener;

/** The shelf's grid of cells; it hands taps and long presses on a cell to the shelf. */
public class ViewGridBookShelf extends GridView {

    public interface DrawCompleteListener {
        void onDrawComplete();
    }

    public interface OnBookItemClickListener {
        void onBookItemClick(ViewGridBookShelf grid, BookImageView view, int position);
    }

    public interface ILongClickListener {
        boolean onLongClick(ViewGridBookShelf grid, BookImageView view, int position);
    }

    /** A book dragged out of an open folder was let go (holder and drag view null when the folder just closes). */
    public interface IDismissFolderListener {
        void onDismissFolder(BookItemHolder holder, BookDragView dragView);
    }

    /** The cell being dragged, -1 for none. */
    public int dragPosition = -1;
    protected BookShelfFragment mFragment;
    private DrawCompleteListener mDrawListener;
    private OnBookItemClickListener mClickListener;
    private ILongClickListener mLongClickListener;
    private IDismissFolderListener mDismissListener;
    private ShelfNotifyListener mNotifyListener;
    private ViewShelfHeadParent mHeadParent;
    private int mBaseTopPadding;

    public ViewGridBookShelf(Context context) {
        this(context, null);
    }

    public ViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on a view that is not a BookImageView are dropped.
                if (mClickListener != null && view instanceof BookImageView) {
                    mClickListener.onBookItemClick(ViewGridBookShelf.this, (BookImageView) view, position);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // False when there is no listener or the view is not a BookImageView, so the press
                // stays unhandled.
                return mLongClickListener != null && view instanceof BookImageView
                        && mLongClickListener.onLongClick(ViewGridBookShelf.this, (BookImageView) view, position);
            }
        });
    }

    public void setBookShelfFragment(BookShelfFragment fragment) {
        mFragment = fragment;
    }

    public void setIdrawCompleteListener(DrawCompleteListener listener) {
        mDrawListener = listener;
    }

    public void setOnBookItemClickListener(OnBookItemClickListener listener) {
        mClickListener = listener;
    }

    public void setmILongClickListener(ILongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setIGridFolderDismissListener(IDismissFolderListener listener) {
        mDismissListener = listener;
    }

    public IDismissFolderListener getDismissListener() {
        return mDismissListener;
    }

    public void setiNotifyListener(ShelfNotifyListener listener) {
        mNotifyListener = listener;
    }

    /** Tells the shelf that its cells changed. */
    public void notifyShelf() {
        if (mNotifyListener != null) {
            mNotifyListener.onNotify();
        }
    }

    public void setHeadParent(ViewShelfHeadParent headParent) {
        mHeadParent = headParent;
    }

    /** A refresh is allowed only on the plain shelf: not while editing or dragging. */
    public boolean canRefresh() {
        // Both must hold: no drag in progress and the Normal mode.
        return dragPosition < 0 && ShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal;
    }

    public void resetDrag() {
        dragPosition = -1;
    }

    /** The top padding that leaves room for the shelf's head; setPaddingTop may add the status bar to it. */
    public int getBaseTopPadding() {
        return mBaseTopPadding;
    }

    public void setBaseTopPadding(int padding) {
        mBaseTopPadding = padding;
        // The base is kept apart from the applied padding, so setPaddingTop can add to it without
        // losing it.
        setPaddingTop(padding);
    }

    public void setPaddingTop(int top) {
        // Only the top changes; left, right and bottom stay as they are.
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    /** How far the head is pulled down over the grid (the head's negative scroll). */
    public int getHeaderOffset() {
        // A head scrolled up (positive scrollY) or no head gives 0; scrollY -120 gives 120.
        return mHeadParent == null ? 0 : Math.max(0, -mHeadParent.getScrollY());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The listener runs after the children are drawn, on every draw, so it must stay cheap.
        super.dispatchDraw(canvas);
        if (mDrawListener != null) {
            mDrawListener.onDrawComplete();
        }
    }
}
