package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/** The open-book animation's view: a cover that grows from the book's place on the shelf (its first point). */
public class OpenBookView extends View {
    private Point mFirstPoint;

    public OpenBookView(Context context) {
        super(context);
    }

    public void setFirstPoint(Point point) {
        mFirstPoint = point;
    }

    public Point getFirstPoint() {
        return mFirstPoint;
    }

    /**
     * Drops both the cover bitmap and the first point, so onDraw paints nothing until a point is
     * set again.
     */
    public void clearCache() {
        mFirstPoint = null;
        setBackgroundDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cover colour is painted only while a first point is set.
        if (mFirstPoint != null) {
            canvas.drawColor(ThemeManager.getInstance().getColor(R.color.bookshelf_cover_color));
        }
    }

    // ---- the cloud shelf ----

    /** The cover (a bitmap of w x h at left, top) opens out to fill the view; the listener hears the end. */
    public void startAnim(android.animation.Animator.AnimatorListener listener, android.graphics.Bitmap cover, int w, int h,
                          float left, float top, String bookPath) {
        setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), cover));
        setVisibility(VISIBLE);
        // The pivot is at the top-left corner, so scaling plus translation puts the cover's corner
        // at left, top. endAnim relies on this pivot too.
        setPivotX(0);
        setPivotY(0);
        // The start scale is the cover's size over the view's. Before layout (width 0) it falls
        // back to 1 to avoid dividing by zero. E.g. a 120 px wide cover on a 1080 px view starts
        // at about 0.11.
        float sx = getWidth() > 0 ? (float) w / getWidth() : 1;
        float sy = getHeight() > 0 ? (float) h / getHeight() : 1;
        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        set.playTogether(android.animation.ObjectAnimator.ofFloat(this, "scaleX", sx, 1),
                android.animation.ObjectAnimator.ofFloat(this, "scaleY", sy, 1),
                android.animation.ObjectAnimator.ofFloat(this, "translationX", left, 0),
                android.animation.ObjectAnimator.ofFloat(this, "translationY", top, 0));
        set.setDuration(300);
        set.addListener(listener);
        set.start();
    }

    /** Back from the book: the open view closes to its first point, w x h in size, and the listener hears the end. */
    public void endAnim(android.animation.Animator.AnimatorListener listener, android.graphics.Bitmap cover, int w, int h,
                        String bookPath) {
        // Without a first point, the view closes toward the top-left corner (0, 0).
        Point p = mFirstPoint == null ? new Point() : mFirstPoint;
        float sx = getWidth() > 0 ? (float) w / getWidth() : 1;
        float sy = getHeight() > 0 ? (float) h / getHeight() : 1;
        android.animation.AnimatorSet set = new android.animation.AnimatorSet();
        set.playTogether(android.animation.ObjectAnimator.ofFloat(this, "scaleX", 1, sx),
                android.animation.ObjectAnimator.ofFloat(this, "scaleY", 1, sy),
                android.animation.ObjectAnimator.ofFloat(this, "translationX", 0, p.x),
                android.animation.ObjectAnimator.ofFloat(this, "translationY", 0, p.y));
        set.setDuration(300);
        set.addListener(listener);
        set.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // The view is hidden only once the closing has ended, so it stays on screen for
                // the whole animation.
                setVisibility(GONE);
            }
        });
        set.start();
    }
}
