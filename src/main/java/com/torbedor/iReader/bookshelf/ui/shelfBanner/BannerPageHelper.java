/*
 * Turns a `BannerViewPager` into a snapping, optionally looping pager and keeps a
 * `BannerIndicatorView` in step with it. `attach` registers a scroll listener, a one-shot layout
 * listener and a `PagerSnapHelper`. When scrolling changes state, the snapped adapter position is
 * wrapped back into the window that starts at `firstItemPos`, and it is reported to the indicator
 * and the listener as a real index (position modulo the real count). `setFirstItemPos` must be
 * given the start of that window; the owning banner sets it before the first layout.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.PauseOnScrollListener;

public class BannerPageHelper {
    private BannerPageChangeListener pageChangeListener;
    private BannerViewPager viewPager;
    /**
     * Adapter position of real item 0 in loop mode; positions from here to
     * `firstItemPos`+realCount-1 form the window the pager is kept in.
     */
    private int firstItemPos;
    private PagerSnapHelper snapHelper = new PagerSnapHelper();

    public void attach(BannerViewPager mRecyclerView, BannerIndicatorView indicatorView){
        if(mRecyclerView == null) {
            return;
        }
        viewPager = mRecyclerView;
        addScrollListener(mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Runs on every scroll state change, not only on idle, and reads the item the snap
                // helper currently considers centred.
                int position = getCurrentPosition();
                BannerPagerAdapter adapter = (BannerPagerAdapter) mRecyclerView.getAdapter();
                int realCount = adapter.getRealCount();
                if (adapter.isLoop()) {
                    // Example with realCount 3 and `firstItemPos` 3. Position 2 becomes
                    // (2+3)%3+3=5 and then 5%3+3=5, the same real item 2 one copy later. Position
                    // 6 falls into the next branch and becomes 6%3+3=3.
                    if (position < firstItemPos) {
                        position = (position + firstItemPos) % realCount + firstItemPos;
                        position = position % realCount + firstItemPos;
                        loopToItem(position);
                    } else if (position >= firstItemPos + realCount) {
                        position = position % realCount + firstItemPos;
                        loopToItem(position);
                    }
                }
                // When realCount is 0 there is no page, so the indicator and the page listener
                // call are skipped.
                if (realCount > 0) {
                    indicatorView.setCurrentPosition(position % realCount);
                }

                if (pageChangeListener != null) {
                    pageChangeListener.onScrollStateChanged(view, newState);

                    if (realCount > 0) {
                        pageChangeListener.onPageSelected(position % realCount);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (pageChangeListener != null) {
                    pageChangeListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
        // The layout listener is added before the snap helper attaches; `getCurrentPosition` only
        // works once the snap helper is attached.
        scrollToFirstItemWhenLaidOut();
        snapHelper.attachToRecyclerView(mRecyclerView);
    }

    private void addScrollListener(RecyclerView recyclerView, RecyclerView.OnScrollListener scrollListener) {
        if (recyclerView == null) {
            throw new IllegalArgumentException("view 不能为空");
        }
        PauseOnScrollListener pauseOnScrollListener = null;
        // The scroll listener is wrapped in a `PauseOnScrollListener` whose two flags are chosen
        // from device level 3, 2 or 1.
        int level = device.DeviceLevelHelper.getLevel(APP.getAppContext());
        if (level == 3) {
            pauseOnScrollListener = new PauseOnScrollListener(false,false, scrollListener);
        }else if (level == 2) {
            pauseOnScrollListener = new PauseOnScrollListener(false,true, scrollListener);
        }else if (level == 1) {
            pauseOnScrollListener = new PauseOnScrollListener(true,true, scrollListener);
        }
        recyclerView.addOnScrollListener(pauseOnScrollListener);
    }
    /**
     * 第一项刚刚展示的时候需要处理位置
     */
    private void scrollToFirstItemWhenLaidOut() {
        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        // Waits for the first layout, when the layout manager can scroll, and then places
        // `firstItemPos` at the pager's start edge.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //避免重复回调
                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                //刚开始的位置调到firstItemPos
                viewPager.scrollToPosition(firstItemPos);
                //处理位置相关
                jumpToItem(firstItemPos);
            }
        });
    }

    private void loopToItem(int item){
        // Loop corrections jump without animation, so the move to the equivalent copy of a page is
        // not seen.
        scrollToItem(item, false);
    }

    public void scrollToItem(int item, boolean isSmooth) {
        if(viewPager == null){
            return;
        }
        if (isSmooth) {
            // Smooth scrolling uses the layout manager's own `smoothScrollToPosition`; the banner
            // overrides it to set the scroll speed.
            viewPager.smoothScrollToPosition(item);
        } else {
            jumpToItem(item);
        }
    }

    /**
     * Requires a `LinearLayoutManager`, because it casts to one; offset 0 aligns the item's start
     * with the pager's start.
     */
    private void jumpToItem(int pos) {
        if (viewPager == null) {
            return;
        }
        //无动画直接移动到指定位置
        ((android.support.v7.widget.LinearLayoutManager) viewPager.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
    }

    public void setFirstItemPos(int firstItemPos) {
        this.firstItemPos = firstItemPos;
    }

    /**
     * Returns the adapter position of the snapped view. It returns 0 when no view is snapped or
     * when a `NullPointerException` is thrown, for example before `attach` has set the pager.
     */
    public int getCurrentPosition(){
        try {
            final RecyclerView.LayoutManager layoutManager = viewPager.getLayoutManager();
            final View snapView = snapHelper.findSnapView(layoutManager);
            if (snapView != null) {
                return layoutManager.getPosition(snapView);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getCurrentIndex() {
        // Expects `attach` to have set the pager. It maps the adapter position to a real index;
        // for example, position 5 with 3 real items gives 2.
        BannerPagerAdapter adapter = (BannerPagerAdapter) viewPager.getAdapter();
        int index = 0 ;
        if(adapter != null){
            int realCount = adapter.getRealCount();
            // This divides by the real count, so an adapter with no data keeps index 0.
            if (realCount > 0) {
                index = getCurrentPosition() % realCount;
            }
        }
        return index;
    }

    public void setOnPageChangeListener(BannerPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }
}
