/*
 * Routes touches on a reading page where an inserted ad view covers part of the book view. While
 * page turning is enabled and the ad container's first child is visible, downs, ups and cancels
 * always reach the book view, and moves reach it once the drag passes touch slop. Events inside
 * the fragment's image rect also go to the ad container, with y shifted by the rect's top. A drag
 * counts as a page turn, so an up inside the ad becomes a cancel there, while a tap inside the ad
 * goes to either the ad or the book depending on fragment.shareApp(). With turning disabled the ad
 * container is hidden and normal dispatch applies.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.tools.Util;

public class InsertPageAdContainerFrameLayout extends FrameLayout {
    /**
     * Must be set before the first touch, since dispatchTouchEvent calls it without a null check.
     */
    private BookBrowserFragment fragment;
    /**
     * Down position of the current gesture, compared against each move to decide when touchMoved
     * becomes true.
     */
    private Point downPoint = new Point();
    private int touchSlop;
    private boolean touchMoved;

    public InsertPageAdContainerFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public InsertPageAdContainerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public InsertPageAdContainerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Platform distance, in pixels, that a finger must move before a gesture counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFragment(BookBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays true on the ad path, so this view keeps receiving the rest of the gesture.
        boolean b = true;
        final ViewGroup adContainer = (ViewGroup) findViewById(R.id.fl_insert_page);
        if (fragment.isPageTurnEnabled()) {
            adContainer.setVisibility(View.VISIBLE);
            // A missing first child counts as not visible, which sends everything to the book
            // view.
            if ((adContainer.getChildAt(0) == null ? View.GONE : adContainer.getChildAt(0).getVisibility()) == View.VISIBLE) {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    fragment.getBookName();
                }

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downPoint.set(x, y);
                        touchMoved = false;
                        dispatchToBookView(ev);
                        if (isInAdArea(x, y)) {
                            // The ad container gets coordinates relative to the ad rect's top; x
                            // is unchanged.
                            ev.setLocation(x, y - getAdTop());
                            adContainer.dispatchTouchEvent(ev);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // touchMoved means the gesture was a page turn: the book view gets the
                        // real up, and the ad gets only a cancel.
                        if (touchMoved) {
                            //翻页
                            dispatchToBookView(ev);
                            if (isInAdArea(x, y)) {
                                ev.setLocation(x, y - getAdTop());
                                ev.setAction(MotionEvent.ACTION_CANCEL);
                                adContainer.dispatchTouchEvent(ev);
                            }
                            break;
                        } else {
                            //点击
                            if (isInAdArea(x, y)) {
                                // In a tap, the ad and the book view get opposite actions. When
                                // shareApp() is true the ad gets the up as a click and the book
                                // view a cancel; otherwise the ad is cancelled and the book view
                                // gets the up.
                                if (fragment.shareApp()) {
                                    ev.setLocation(x, y - getAdTop());
                                    adContainer.dispatchTouchEvent(ev);
                                    ev.setAction(MotionEvent.ACTION_CANCEL);
                                } else {
                                    ev.setAction(MotionEvent.ACTION_CANCEL);
                                    ev.setLocation(x, y - getAdTop());
                                    adContainer.dispatchTouchEvent(ev);
                                    ev.setAction(MotionEvent.ACTION_UP);
                                }
                            }
                            // Restores the unshifted coordinates before the book view receives the
                            // event.
                            ev.setLocation(x, y);
                            dispatchToBookView(ev);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Once slop is crossed, the flag stays set until the next down. Moves
                        // before that reach neither view.
                        int distance = Util.calculateA2B(downPoint, new Point(x, y));
                        if (distance >= touchSlop) {
                            touchMoved = true;
                        }
                        if (touchMoved) {
                            dispatchToBookView(ev);
                            ev.setLocation(x, y - getAdTop());
                            adContainer.dispatchTouchEvent(ev);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        dispatchToBookView(ev);
                        adContainer.dispatchTouchEvent(ev);
                        break;
                }
            } else {
                dispatchToBookView(ev);
            }
        } else {
            adContainer.setVisibility(View.GONE);
            b = super.dispatchTouchEvent(ev);
        }
        return b;
    }

    private void dispatchToBookView(MotionEvent ev) {
        View bookView = findViewById(R.id.bookview);
        int childCount = getChildCount();

        // With more than two children, the last and topmost child receives the events instead of
        // R.id.bookview.
        if (childCount > 2) {
            bookView = getChildAt(childCount - 1);
        }
        if (bookView != null) {
            bookView.dispatchTouchEvent(ev);
        }
    }

    private boolean isInAdArea(int x, int y) {
        if (fragment != null && fragment.getImgRect() != null) {
            // Compared against this view's own touch coordinates; no rect means there is no ad
            // area.
            return fragment.getImgRect().contains(x, y);
        }
        return false;
    }

    private int getAdTop() {
        if (fragment != null) {
            RectF adRF = fragment.getImgRect();
            if (adRF != null) {
                // Truncated to int for use as the y offset.
                return (int) (adRF.top);
            }
        }
        return 0;
    }
}
