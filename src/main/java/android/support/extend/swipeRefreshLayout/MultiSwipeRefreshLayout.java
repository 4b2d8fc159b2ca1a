package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pull-to-refresh layout over several children (a list and its empty view): the pull starts
 * only when the shown one of them is at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private final List<View> mSwipeableChildren = new ArrayList<>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null view, or one already added, is ignored; each child is checked once.
     */
    public void setSwipeableChildren(View view) {
        if (view != null && !mSwipeableChildren.contains(view)) {
            mSwipeableChildren.add(view);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no children added this is always false, so the pull can start anywhere.
        for (View child : mSwipeableChildren) {
            // Only a shown child counts, so a hidden list that is scrolled down doesn't block the
            // pull over its empty view; -1 asks about scrolling up.
            if (child.isShown() && ViewCompat.canScrollVertically(child, -1)) {
                return true;
            }
        }
        return false;
    }
}
