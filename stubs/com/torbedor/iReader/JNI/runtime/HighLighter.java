// Stand-in for the native engine's selection and mark painter (JNI.runtime.HighLighter): the engine's
// draw callback. It draws the bookmark ribbon on a page that holds a bookmark and the selection's two
// handles, and tells the reader's handler about the selection: MSG_SELECT_POINTS (the points of its
// ends, a TwoPointF) while it moves, MSG_SELECT_MENU (the same, show the selection's menu) when the
// finger leaves it, MSG_SELECT_DISMISS when it ends.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

import java.util.ArrayList;
import java.util.List;

public class HighLighter implements LayoutCore.CoreDrawCallback {

    public static final int MSG_SELECT_MENU = 2000;
    public static final int MSG_SELECT_DISMISS = 2003;
    public static final int MSG_SELECT_POINTS = 7007;
    public static final int MSG_SELECT_REDRAW = 7008;

    /** How a selection was made: by a long press (its menu follows) or by a line drawn across the text. */
    public enum SelectMode {
        normal, line
    }

    private final Handler mHandler;
    private LayoutCore mCore;
    private List<BookMark> mBookMarks = new ArrayList<>();
    private int mSelectColor = 0xff3388ff;
    private boolean mNightMode;
    private boolean mVertical;
    private int mWidth;
    private int mHeight;
    private Object mIdeaManager;
    private Object mInsertAdListener;
    private RectF mSelFirst;
    private RectF mSelLast;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HighLighter(Handler handler) {
        mHandler = handler;
    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    public void setBookMarks(List<BookMark> marks) {
        mBookMarks = marks == null ? new ArrayList<BookMark>() : marks;
        if (mCore != null) {
            mCore.onRefreshPage(false);
        }
    }

    public List<BookMark> getBookMarks() {
        return mBookMarks;
    }

    /** Whether a bookmark lies on the page shown. */
    public boolean currPageIsHasBookMark() {
        if (mCore == null) {
            return false;
        }
        for (BookMark mark : mBookMarks) {
            if (mark != null && mCore.isPositionInCurPage(mark.mPositon)) {
                return true;
            }
        }
        return false;
    }

    public void setSelectColor(int color) {
        mSelectColor = color;
    }

    public void setNightMode(boolean night) {
        mNightMode = night;
    }

    public void setIsVertical(boolean vertical) {
        mVertical = vertical;
    }

    public void setCurrentWidth(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Kept for the idea marks; the engine counts ideas through JNIEventCallback. */
    public void setIdeaManager(Object ideaManager) {
        mIdeaManager = ideaManager;
    }

    /** Kept for insert-page ads; the engine lays out no ad pages. */
    public void setInsertAdListener(Object listener) {
        mInsertAdListener = listener;
    }

    /** Forgets the selection's handles. */
    public void clearPicture() {
        mSelFirst = null;
        mSelLast = null;
    }

    public void recycle() {
        clearPicture();
        mCore = null;
        mIdeaManager = null;
        mInsertAdListener = null;
    }

    @Override
    public void onDrawPage(Canvas canvas, LayoutCore core, Rect bounds) {
        if (currPageIsHasBookMark()) {
            float w = bounds.width() / 18f;
            float right = bounds.right - w;
            Path ribbon = new Path();
            ribbon.moveTo(right - w, 0);
            ribbon.lineTo(right, 0);
            ribbon.lineTo(right, w * 2);
            ribbon.lineTo(right - w / 2, w * 1.5f);
            ribbon.lineTo(right - w, w * 2);
            ribbon.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mNightMode ? 0xff8a3a30 : 0xffe04b3a);
            canvas.drawPath(ribbon, mPaint);
        }
        if (core.isSelecting() && mSelFirst != null && mSelLast != null) {
            mPaint.setColor(mSelectColor);
            float r = Math.max(6, mSelFirst.height() / 4);
            canvas.drawRect(mSelFirst.left - 2, mSelFirst.top, mSelFirst.left + 2, mSelFirst.bottom, mPaint);
            canvas.drawCircle(mSelFirst.left, mSelFirst.top - r, r, mPaint);
            canvas.drawRect(mSelLast.right - 2, mSelLast.top, mSelLast.right + 2, mSelLast.bottom, mPaint);
            canvas.drawCircle(mSelLast.right, mSelLast.bottom + r, r, mPaint);
        }
    }

    @Override
    public void onSelectionChanged(LayoutCore core, RectF first, RectF last, boolean done) {
        mSelFirst = first;
        mSelLast = last;
        TwoPointF points = new TwoPointF();
        points.mPoint1 = new PointF(first.left, first.top);
        points.mPoint2 = new PointF(last.right, last.bottom);
        if (mHandler == null) {
            return;
        }
        if (done) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SELECT_MENU, SelectMode.normal.ordinal(), 0, points));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SELECT_DISMISS));
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SELECT_POINTS, 0, 0, points));
            mHandler.sendEmptyMessage(MSG_SELECT_REDRAW);
        }
    }

    @Override
    public void onSelectionCleared(LayoutCore core) {
        clearPicture();
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SELECT_DISMISS);
        }
    }
}
