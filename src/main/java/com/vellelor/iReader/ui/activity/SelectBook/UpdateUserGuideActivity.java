/*
 * Builds a two-page guide in code: a ViewPager over two inflated layouts, with a skip label pinned
 * top right, on a white root layout. Clicking the skip label, or the start button on the second
 * page, closes the activity with a slide-out animation, while back presses are ignored. The skip
 * label stops responding on the last page and fades as the pages scroll.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import theme.ThemeHelper;

import java.util.ArrayList;

public class UpdateUserGuideActivity extends ActivityBase implements View.OnClickListener{
    private FrameLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);

        final TextView skipView = new TextView(this);
        skipView.setBackgroundResource(R.drawable.bg_update_user_guide_skip);
        skipView.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(12);
        skipView.setText("跳过");
        skipView.setPadding(Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5)
                , Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5));

        skipView.setOnClickListener(this);

        ViewPager mViewPager = new ViewPager(this);
        ArrayList<View> mViewlist=	new ArrayList<>();
        View first = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_first, null);
        View second = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_second, null);
        second.findViewById(R.id.btn_start).setOnClickListener(this);
        mViewlist.add(first);
        mViewlist.add(second);
        final SelBookPagerAdapter mPagerAdapter=new SelBookPagerAdapter(mViewlist);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // On the last page the label loses its listener so it cannot close the guide;
                // returning to an earlier page restores it.
                if (position == mPagerAdapter.getCount() - 1) {
                     skipView.setOnClickListener(null);
                } else {
                    skipView.setOnClickListener(UpdateUserGuideActivity.this);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
                // Alpha follows the scroll offset, so 0.3 gives 0.7; at rest the offset is 0 and
                // alpha keeps its last value, so the label stays faded on the second page.
                if (positionOffset > 0.0f) {
                  skipView.setAlpha(1.0f-positionOffset);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(mViewPager, rParams);

        FrameLayout.LayoutParams rParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        rParams1.gravity = Gravity.TOP | Gravity.RIGHT;
        // The label sits 38 dp from the top when systemBarLevel is at least 2, otherwise 18 dp,
        // and 15 dp from the right edge.
        rParams1.topMargin = (ThemeHelper.systemBarLevel >= 2
                ? Util.dipToPixel2(IreaderApplication.getInstance(), 38) : Util.dipToPixel2(IreaderApplication.getInstance(), 18));
        rParams1.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        rootLayout.addView(skipView, rParams1);

        // The status bar cover is added last so it draws above the pager and the label.
        if (ThemeHelper.hasStatusBarCover()){
            FrameLayout.LayoutParams rParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight());
            View statuscoverView = new View(this);
            statuscoverView.setBackgroundColor(ThemeHelper.getStatusBarCoverColor());
            rootLayout.addView(statuscoverView, rParams2);
        }
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        setContentView(rootLayout);
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Left empty so that back does not leave the guide.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected void setCurrAcvitity() {

    }


    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after super.finish so that it applies to this close.
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        // The skip label and the start button both end up here.
        finish();
    }
}
