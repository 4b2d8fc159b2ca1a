/*
 * Keeps the platform SeekBar zero-based and shifts every read and write by mMin, so callers and
 * listeners see values in min..max while the bar runs 0..max-min. Drags and button taps both go
 * through setProgress, which clamps the value. A tap does nothing until initSeekParams has given
 * the two Aliquots.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * A seek bar between two step buttons. Its values run from min to max; dragging tells ListenerSeek
 * (onSeek while moving, adjust when let go), a step button moves by its Aliquot's value and tells
 * ListenerSeekBtnClick.
 */
public class Line_SeekBar extends LinearLayout {
    private final TextView mLeft;
    private final TextView mRight;
    private final SeekBar mSeekBar;
    private int mMax;
    private int mMin;
    private Aliquot mLeftAliquot;
    private Aliquot mRightAliquot;
    private ListenerSeek mListenerSeek;
    private ListenerSeekBtnClick mListenerBtnSeek;

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mLeft = button(context);
        mSeekBar = new SeekBar(context);
        mRight = button(context);
        addView(mLeft);
        // Zero width with weight 1 lets the bar take all the room left between the two buttons.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mRight);
        mLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(mLeftAliquot);
            }
        });
        mRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(mRightAliquot);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerSeek != null) {
                    // fromUser keeps setProgress calls from code or from a step from firing
                    // onSeek. With min 10 and max 30 the bar's max is 20, so a raw progress of 5
                    // is reported as 15.
                    mListenerSeek.onSeek(Line_SeekBar.this, progress + mMin, mMax);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListenerSeek != null) {
                    // Reports the final shifted value once the drag ends, through getProgress
                    // rather than the raw progress.
                    mListenerSeek.adjust(Line_SeekBar.this, getProgress(), mMax);
                }
            }
        });
    }

    private static TextView button(Context context) {
        TextView b = new TextView(context);
        int pad = Util.dipToPixel2(context, 12);
        b.setPadding(pad, pad, pad, pad);
        b.setTextColor(context.getResources().getColor(R.color.cartoon_menu_text));
        return b;
    }

    /** The range and value; showButtons shows the two step buttons (their Aliquot gives their text and step). */
    public void initSeekParams(int max, int min, int cur, Aliquot left, Aliquot right, boolean showButtons) {
        mLeftAliquot = left;
        mRightAliquot = right;
        // Both Aliquots are dereferenced here, so neither may be null; a text id of 0 falls back
        // to a full-width minus or plus sign.
        mLeft.setText(left.mTextId != 0 ? getResources().getString(left.mTextId) : "－");
        mRight.setText(right.mTextId != 0 ? getResources().getString(right.mTextId) : "＋");
        mLeft.setVisibility(showButtons ? VISIBLE : GONE);
        mRight.setVisibility(showButtons ? VISIBLE : GONE);
        setSeekParam(max, min, cur);
    }

    public void setSeekParam(int max, int min, int cur) {
        mMax = max;
        mMin = min;
        // If max is below min, the bar's range is held at 0 rather than going negative.
        mSeekBar.setMax(Math.max(0, max - min));
        setProgress(cur);
    }

    public void setProgress(int value) {
        // The value is clamped first and then shifted: with min 10 and max 30, a value of 40
        // becomes 30 and is stored as raw progress 20.
        mSeekBar.setProgress(Math.max(mMin, Math.min(mMax, value)) - mMin);
    }

    public int getProgress() {
        return mSeekBar.getProgress() + mMin;
    }

    private void step(Aliquot aliquot) {
        if (aliquot == null) {
            return;
        }
        // With progress 28, max 30 and a step of +5, the sum 33 is clamped to 30, so the listener
        // gets value 30 and isChangeToMax true. This path calls only ListenerSeekBtnClick, not
        // ListenerSeek.
        int value = Math.max(mMin, Math.min(mMax, getProgress() + aliquot.mAliquotValue));
        setProgress(value);
        if (mListenerBtnSeek != null) {
            mListenerBtnSeek.onClick(value, aliquot.mAliquotValue, value == mMax, value == mMin);
        }
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        mListenerBtnSeek = listener;
    }
}
