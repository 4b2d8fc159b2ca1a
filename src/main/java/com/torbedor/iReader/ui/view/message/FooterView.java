/*
 * Shows one of four fixed texts under a message list and reports taps along with the current
 * state. setFooterState stores the state and picks its text by index from TEXTS. The click
 * listener on the whole row reads the stored state at tap time, so the listener decides which
 * states act.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/** The last row of a message list: 0 idle, 1 loading, 2 no more, 3 failed (a tap retries). */
public class FooterView extends LinearLayout {

    public interface OnFooterClickListener {
        void onFooterClick(int state);
    }

    /**
     * Indexed by state, so setFooterState accepts only 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException there.
     */
    private static final int[] TEXTS = {R.string.message_footer_idle, R.string.message_footer_loading,
            R.string.message_footer_no_more, R.string.message_footer_failed};

    private final TextView mText;
    private int mState;
    private OnFooterClickListener mListener;

    public FooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mText = new TextView(context);
        mText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        mText.setTextSize(13);
        int pad = Util.dipToPixel(context, 14);
        mText.setPadding(0, pad, 0, pad);
        addView(mText);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes the state as it is at the moment of the tap; the view does not filter
                    // states itself.
                    mListener.onFooterClick(mState);
                }
            }
        });
        // Starts in the idle state so the text is set before the row is first shown.
        setFooterState(0);
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        mListener = listener;
    }

    public int getFooterState() {
        return mState;
    }

    public void setFooterState(int state) {
        mState = state;
        mText.setText(TEXTS[state]);
    }
}
