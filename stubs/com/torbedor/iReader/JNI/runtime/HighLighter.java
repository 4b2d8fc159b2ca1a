// Stand-in for the native engine's selection and mark painter (JNI.runtime.HighLighter): the engine's
// draw callback. It draws the bookmark ribbon on a page that holds a bookmark, the selection's two
// handles and, at the end of each paragraph with ideas, a mark with their count (IdeaManager's, which the
// engine's tap on it reports); and tells the reader's handler about the selection: MSG_SELECT_POINTS (the
// points of its ends, a TwoPointF) while it moves, MSG_SELECT_MENU (the same, show the selection's menu) when the
// finger leaves it, MSG_SELECT_DISMISS when it ends.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.SparseArray;

import com.torbedor.iReader.idea.IdeaManager;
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

    /** The ideas whose counts are drawn as marks at the ends of their paragraphs. */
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
        drawIdeaMarks(canvas, core, bounds);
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

    /** The marks drawn on the page: the paragraph and where its mark is. */
    private final SparseArray<RectF> mIdeaMarks = new SparseArray<>();

    private void drawIdeaMarks(Canvas canvas, LayoutCore core, Rect bounds) {
        mIdeaMarks.clear();
        if (!(mIdeaManager instanceof IdeaManager)) {
            return;
        }
        SparseArray<RectF> ends = core.getPageParagraphEnds();
        for (int i = 0; i < ends.size(); i++) {
            int count = ((IdeaManager) mIdeaManager).getParagraphIdeaCount(core.getChapIndexCur() + 1, ends.keyAt(i), null);
            if (count <= 0) {
                continue;
            }
            RectF end = ends.valueAt(i);
            String text = count > 99 ? "99+" : String.valueOf(count);
            float h = end.height() * 0.7f;
            mPaint.setTextSize(h * 0.7f);
            float w = Math.max(h * 1.4f, mPaint.measureText(text) + h * 0.6f);
            float left = Math.min(end.right + h * 0.3f, bounds.right - w);
            RectF mark = new RectF(left, end.centerY() - h / 2, left + w, end.centerY() + h / 2);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Math.max(1, h / 12));
            mPaint.setColor(mNightMode ? 0xff9a7b52 : 0xffe8913c);
            canvas.drawRoundRect(mark, h / 2, h / 2, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, mark.centerX() - mPaint.measureText(text) / 2, mark.centerY() + h * 0.25f, mPaint);
            mIdeaMarks.put(ends.keyAt(i), mark);
        }
    }

    @Override
    public int ideaMarkAt(int x, int y, Rect rect) {
        for (int i = 0; i < mIdeaMarks.size(); i++) {
            RectF mark = mIdeaMarks.valueAt(i);
            float slop = mark.height() / 2;
            if (x >= mark.left - slop && x <= mark.right + slop && y >= mark.top - slop && y <= mark.bottom + slop) {
                mark.round(rect);
                return mIdeaMarks.keyAt(i);
            }
        }
        return -1;
    }
}
