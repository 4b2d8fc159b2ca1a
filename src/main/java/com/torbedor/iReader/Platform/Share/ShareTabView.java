package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/** The row of the card's styles; a tap turns the card to its style. */
public class ShareTabView extends LinearLayout {

    public interface ShareTabListener {
        void scrollToPage(int index);
    }

    private static final int TAB_COUNT = 4;
    private ShareTabListener mListener;

    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < TAB_COUNT; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(context.getString(R.string.share_card_style, i + 1));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                    if (mListener != null) {
                        mListener.scrollToPage(index);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(0);
    }

    public void setOnTabClickListener(ShareTabListener listener) {
        mListener = listener;
    }

    public void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == index ? Color.parseColor("#ffe8554d") : Color.parseColor("#ff666666"));
        }
    }
}
