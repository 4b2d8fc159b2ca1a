/*
 * A shelf banner that stacks a horizontal `BannerViewPager`, a dot indicator and an empty-state
 * image in one `FrameLayout`. `setDatas` feeds a `BannerPagerAdapter`. In loop mode it starts at
 * position `datas.size()` + index, so there are items on both sides to scroll into.
 * `BannerPageHelper` snaps pages, wraps positions and moves the indicator. Auto-turn posts
 * `AutoTurnTask`, which smoothly advances one adapter position and reposts itself. Touch events
 * pause auto-turn and restart it when the gesture ends.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShelfTopBanner extends FrameLayout {
    private BannerViewPager viewPager;
    private BannerIndicatorView indicatorView;
    private ImageView emptyView;

    private List<IMultiData> datas;
    private BannerPagerAdapter adapter;
    private BannerPageHelper pageHelper;
    private boolean loop = true;
    /**
     * `loopSetting` is the requested mode; `loop` is the effective one, which `checkLoopable`
     * clears when there is a single item.
     */
    private boolean loopSetting = true;
    private AutoTurnTask autoTurnTask;
    private boolean autoTurning;
    /**
     * True while auto-turn is wanted. A touch pause keeps it set so the end of the gesture can
     * restart turning; `stopAutoTurn` clears it.
     */
    private boolean autoTurnPending = false;
    /**
     * Delay in milliseconds between automatic turns; -1, like any value of 0 or less, means
     * `startAutoTurn` does nothing.
     */
    private long autoTurningTime = -1;

    public ShelfTopBanner(Context context) {
        this(context, null);
    }

    public ShelfTopBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfTopBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute 0 is the loop setting (default true); attribute 1 is the auto-turn delay
        // (default -1).
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ShelfTopBanner);
        loopSetting = array.getBoolean(0, true);
        loop = loopSetting;
        autoTurningTime = array.getInteger(1, -1);
        array.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.include_banner_shelf_viewpager, this, true);
        viewPager = view.findViewById(R.id.id_bannerViewPager);
        indicatorView = view.findViewById(R.id.Id_indicator);
        emptyView = view.findViewById(R.id.Id_empty_View);
        android.support.v7.widget.LinearLayoutManager linearLayoutManager = new android.support.v7.widget.LinearLayoutManager(context,
                android.support.v7.widget.LinearLayoutManager.HORIZONTAL, Boolean.FALSE) {
            /**
             * 平滑滚动时使用自定义的滚动速度
             */
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                android.support.v7.widget.LinearSmoothScroller smoothScroller = new android.support.v7.widget.LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: at density 3 this is about 0.167, so a
                        // 1080-pixel page scrolls in about 180 ms.
                        return 0.5f / displayMetrics.density;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        viewPager.setLayoutManager(linearLayoutManager);
        pageHelper = new BannerPageHelper();
        // The page helper is created before `initAdapter`, which attaches it to the pager.
        autoTurnTask = new AutoTurnTask(this);
        initAdapter();
    }

    public void setCanLoop(boolean canLoop) {
        // Loop mode is re-evaluated against the data. Auto-turn is then started or stopped and the
        // adapter is told the mode. In loop mode the pager jumps to the current adapter position;
        // otherwise it jumps to the real index.
        loopSetting = canLoop;
        loop = canLoop;
        if (adapter == null) {
            initAdapter();
        }
        checkLoopable();
        updateAutoTurn();
        adapter.setLoop(loop);
        if (loop) {
            pageHelper.scrollToItem(pageHelper.getCurrentPosition(), false);
        } else {
            pageHelper.scrollToItem(pageHelper.getCurrentIndex(), false);
        }
    }

    public void setDatas(List<IMultiData> datas) {
        this.datas = datas;
        // With no data the empty image is shown, auto-turn is stopped and the adapter gets the
        // list with looping off.
        if (Util.isNull(datas)) {
            emptyView.setVisibility(View.VISIBLE);
            stopAutoTurn();
            adapter.setDatas(this.datas, Boolean.FALSE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (adapter == null) {
                initAdapter();
            }
            // Loop mode is settled first, because the adapter, auto-turn and the start position
            // all depend on it.
            checkLoopable();
            indicatorView.setCount(this.datas.size(), 0);

            adapter.setDatas(this.datas, loop);
            updateAutoTurn();
            // This runs after the adapter has the data, so the start position counts the new list
            // size.
            scrollToItem(0);
        }
    }

    public void startAutoTurn(long autoTurningTime) {
        // A delay of 0 or less is ignored. A running turn is stopped first, so two tasks are never
        // queued.
        if (autoTurningTime <= 0) {
            return;
        }
        if (autoTurning) {
            stopAutoTurn();
        }
        checkLoopable();
        // Auto-turn only starts in loop mode; with one item or looping disabled, nothing is
        // posted.
        if (loop) {
            autoTurnPending = true;
            this.autoTurningTime = autoTurningTime;
            autoTurning = true;
            postDelayed(autoTurnTask, autoTurningTime);
        }
    }

    public void resumeAutoTurn() {
        startAutoTurn(autoTurningTime);
    }

    public void stopAutoTurn() {
        pauseAutoTurn(false);
    }

    private void pauseAutoTurn(boolean byTouch) {
        // A touch pause keeps `autoTurnPending`, so `ACTION_UP` can resume; any other stop clears
        // it. Both kinds remove the queued task.
        if (!byTouch && autoTurnPending) {
            autoTurnPending = false;
        }

        if (autoTurning) {
            autoTurning = false;
            removeCallbacks(autoTurnTask);
        }
    }

    private void initAdapter() {
        adapter = new BannerPagerAdapter<>();
        viewPager.setAdapter(adapter);
        // The adapter is set before `attach`, whose scroll listener casts the pager's adapter to
        // `BannerPagerAdapter`.
        pageHelper.attach(viewPager, indicatorView);
    }

    public void setDefaultHolderBitmap(Bitmap bitmap) {
        if (emptyView != null) {
            emptyView.setImageBitmap(bitmap);
        }
    }

    private void checkLoopable() {
        // A null list still allows looping. For example, with `loopSetting` true, one item gives
        // false and two items give true.
        loop = loopSetting && (datas == null || datas.size() > 1);
    }

    private void updateAutoTurn() {
        // Turning is resumed with the stored delay only if it is not already running, which avoids
        // queuing a second task.
        if (loop && !autoTurning) {
            resumeAutoTurn();
        } else if (!loop && autoTurning) {
            stopAutoTurn();
        }
    }

    public boolean isCanLoop() {
        return loop;
    }

    public void setPointViewVisible(boolean visible) {
        if (indicatorView != null) {
            indicatorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setOnPageChangeListener(BannerPageChangeListener onPageChangeListener) {
        if (pageHelper != null) {
            pageHelper.setOnPageChangeListener(onPageChangeListener);
        }
    }

    public void setOnItemClickListener(BannerClickListener listener) {
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public int getCurrentPosition(){
        // Returns the real item index, not the adapter position.
        return pageHelper.getCurrentIndex();
    }

    private void scrollToItem(int position) {
        //循环时从第二组数据开始播放
        pageHelper.setFirstItemPos(loop ? (datas.size() * 1 + position) : position);
        viewPager.scrollToPosition(loop ? (datas.size() * 1 + position) : position);
    }

    static class AutoTurnTask implements Runnable {
        /**
         * The banner is held weakly, so a queued task does not keep it reachable.
         */
        private final WeakReference<ShelfTopBanner> bannerRef;

        AutoTurnTask(ShelfTopBanner shelfTopBanner) {
            bannerRef = new WeakReference<>(shelfTopBanner);
        }

        @Override
        public void run() {
            ShelfTopBanner shelfTopBanner = bannerRef.get();
            if (shelfTopBanner != null && shelfTopBanner.pageHelper != null && shelfTopBanner.autoTurning) {
                // Advances one adapter position with a smooth scroll. The helper's wrap logic
                // later pulls positions that run past the window back into it.
                final int page = shelfTopBanner.pageHelper.getCurrentPosition() + 1;
                shelfTopBanner.pageHelper.scrollToItem(page, true);
                shelfTopBanner.postDelayed(shelfTopBanner.autoTurnTask, shelfTopBanner.autoTurningTime);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pressing down pauses auto-turn; up, cancel or outside restart it if it is still wanted.
        // The event is always passed on, so the pager still scrolls.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                if (autoTurnPending) {
                    startAutoTurn(autoTurningTime);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (autoTurnPending) {
                    pauseAutoTurn(true);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
