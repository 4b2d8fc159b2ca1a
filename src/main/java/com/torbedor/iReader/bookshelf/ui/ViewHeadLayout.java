package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.torbedor.iReader.bookshelf.ui.shelfBanner.BannerClickListener;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/** The shelf's head under the toolbar: the top banner of recommended books, turning by itself. */
public class ViewHeadLayout extends FrameLayout {
    /** How long a banner page stays before the next one turns in. */
    public static final long AUTO_TURN_TIME = 4000L;
    private final ShelfTopBanner mBanner;
    private boolean mPageVisible = true;
    private boolean mScrolling;

    public ViewHeadLayout(Context context) {
        super(context);
        mBanner = new ShelfTopBanner(context);
        mBanner.setId(R.id.bookshelf_top_banner);
        int margin = Util.dipToPixel(context, 12);
        // The banner is sign_layout_height tall at the frame's bottom, with 12 dp at each side.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.sign_layout_height),
                android.view.Gravity.BOTTOM);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        addView(mBanner, lp);
        // Starts with null data; setBanners supplies the pages.
        mBanner.setDatas(null);
    }

    public ShelfTopBanner getBanner() {
        return mBanner;
    }

    public void setBanners(List<IMultiData> banners) {
        mBanner.setDatas(banners);
        // New data runs the turn check again, so a shown, still page starts turning.
        updateAutoTurn();
    }

    public void setBannerItemClickListener(BannerClickListener listener) {
        mBanner.setOnItemClickListener(listener);
    }

    /** The grid is scrolling: the banner holds still meanwhile. */
    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
        updateAutoTurn();
    }

    /** The shelf page is shown or hidden: the banner turns only while it is shown. */
    public void setPageVisible(boolean visible) {
        mPageVisible = visible;
        updateAutoTurn();
    }

    private void updateAutoTurn() {
        // Turns only while shown and not scrolling; any other state stops it. Each setter runs
        // this check, so a change takes effect at once.
        if (mPageVisible && !mScrolling) {
            mBanner.startAutoTurn(AUTO_TURN_TIME);
        } else {
            mBanner.stopAutoTurn();
        }
    }
}
