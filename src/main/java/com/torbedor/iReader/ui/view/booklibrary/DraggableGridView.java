/*
 * Adds drag-to-reorder to a channel grid. A long press turns on delete mode and, for an editable
 * channel, records it as the dragged position. While that position is set, the grid takes every
 * touch from its children. Each move over another editable channel asks the adapter to move the
 * dragged one there, and lifting or cancelling ends the drag and reports whether anything moved.
 * The dragged item is drawn last so it stays on top of its neighbours.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.ui.adapter.MyChannelAdapter;

/**
 * The grid of "my channels": a long press starts editing (delete mode) and picks up the channel,
 * which then follows the finger over the others (a fixed channel stays in place) until it is let go.
 */
public class DraggableGridView extends MoreChannelGridView {

    public interface OnEditStateChangedListener {
        void onEditStateChanged(boolean isEditing);
    }

    public interface OnDragHappenedListener {
        /** The drag ended; changed when the order changed. */
        void onDragHappened(boolean changed);

        /** The dragged channel moved to that position. */
        void onChannelMoved(int position);
    }

    private boolean mDeleteMode;
    /**
     * INVALID_POSITION means no drag is in progress; isDragging reads this.
     */
    private int mDragPosition = INVALID_POSITION;
    private boolean mDragChanged;
    private boolean mToOtherGridAnimating;
    /**
     * Adapter position of the item drawn over the others, or INVALID_POSITION for normal order.
     */
    private int mDrawingTopPosition = INVALID_POSITION;
    private OnEditStateChangedListener mEditListener;
    private OnDragHappenedListener mDragListener;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While items animate to the other grid, a long press is not taken, so it neither
                // enters delete mode nor starts a drag.
                if (mToOtherGridAnimating) {
                    return false;
                }
                // Delete mode starts for any channel, fixed or not; only editable ones also begin
                // a drag.
                setDeleteMode(true);
                if (adapter().getChannel(position).isEditable) {
                    mDragPosition = position;
                    mDragChanged = false;
                    setDrawingTopPosition(position);
                }
                return true;
            }
        });
    }

    private MyChannelAdapter adapter() {
        // The cast needs a MyChannelAdapter to be set before any long press or drag.
        return (MyChannelAdapter) getAdapter();
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        mEditListener = listener;
    }

    public void setOnDragHappenedListener(OnDragHappenedListener listener) {
        mDragListener = listener;
    }

    public boolean isDeleteMode() {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
        // The listener hears every call, even when the mode does not change.
        if (mEditListener != null) {
            mEditListener.onEditStateChanged(deleteMode);
        }
    }

    public boolean isDragging() {
        return mDragPosition != INVALID_POSITION;
    }

    public void setIsToOtherGridAnimating(boolean animating) {
        mToOtherGridAnimating = animating;
        if (!animating) {
            // Clearing when the animation ends brings back the normal drawing order.
            mDrawingTopPosition = INVALID_POSITION;
        }
    }

    /** The item drawn over the others (the one that moves). */
    public void setDrawingTopPosition(int position) {
        mDrawingTopPosition = position;
    }

    public void refreshItems() {
        invalidateViews();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Positions are adapter positions but children are only the visible ones, so the first
        // visible position is subtracted. Outside the visible range the order is left alone.
        int top = mDrawingTopPosition - getFirstVisiblePosition();
        if (top < 0 || top >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return top;
        }
        // The top child moves to the last slot and the ones after it shift down: five children
        // with top 2 draw in order 0, 1, 3, 4, 2.
        return i >= top ? i + 1 : i;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting while dragging keeps child views from receiving the rest of the gesture.
        return isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                // A fixed channel is never a target, so fixed channels keep their places. A move
                // onto the dragged item's own cell, or onto the spacing, does nothing.
                if (target != INVALID_POSITION && target != mDragPosition && adapter().getChannel(target).isEditable) {
                    // The adapter moves the channel, and the target then becomes the new drag
                    // position, so a drag walks across several cells one move at a time.
                    adapter().moveChannel(mDragPosition, target);
                    mDragPosition = target;
                    mDragChanged = true;
                    setDrawingTopPosition(target);
                    if (mDragListener != null) {
                        mDragListener.onChannelMoved(target);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag ends but delete mode stays on. The listener is told whether any move
                // happened since the long press.
                mDragPosition = INVALID_POSITION;
                mDrawingTopPosition = INVALID_POSITION;
                if (mDragListener != null) {
                    mDragListener.onDragHappened(mDragChanged);
                }
                return true;
            default:
                // Other actions are consumed, so nothing reaches the grid's own handling during a
                // drag.
                return true;
        }
    }
}
