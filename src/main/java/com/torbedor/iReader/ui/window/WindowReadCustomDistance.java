/*
 * Shows four spacing bars: paragraph, line, top/bottom and left/right. Their ranges may arrive
 * before or after the view is built. Each setter stores max, min and current in mRanges under a
 * fixed index, and bind applies them when build inflates the layout. A bar runs from 0 to max -
 * min, so the listener gets progress shifted back up by the stored min. Moved bars reach the
 * ListenerSeek only after setInited(true), and the reset button just runs the stored Runnable.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.vellelor.iReader.shiguang.R;

/**
 * The custom spacing window: paragraph and line spacing (tenths) and the top/bottom and
 * left/right margins (hundredths of an inch), each a bar; and the restore of the style's own.
 */
public class WindowReadCustomDistance extends WindowBase {
    public SeekBar mDuanLine_SeekBar;
    public SeekBar mLineLine_SeekBar;
    public SeekBar mUDLine_SeekBar;
    public SeekBar mLRLine_SeekBar;

    private ConfigSummary mCustomSummary;
    private ListenerSeek mListener;
    private Runnable mResetListener;
    private boolean mInited;
    /**
     * Per index (0 paragraph, 1 line, 2 top/bottom, 3 left/right) holds {max, min, cur}, or null
     * until the matching setter runs; min(index) then reads 0.
     */
    private final int[][] mRanges = new int[4][];

    public WindowReadCustomDistance(Context context) {
        super(context);
    }

    public void setCustomSummary(ConfigSummary summary) {
        mCustomSummary = summary;
    }

    public ConfigSummary getCustomSummary() {
        return mCustomSummary;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListener = listener;
    }

    public void setOnResetListener(Runnable listener) {
        mResetListener = listener;
    }

    public void setLRDistance(int max, int min, int step, int cur) {
        set(3, mLRLine_SeekBar, max, min, cur);
    }

    public void setUDDistance(int max, int min, int step, int cur) {
        set(2, mUDLine_SeekBar, max, min, cur);
    }

    public void setLineDistance(int max, int min, int step, int cur) {
        set(1, mLineLine_SeekBar, max, min, cur);
    }

    public void setDuanDistance(int max, int min, int step, int cur) {
        set(0, mDuanLine_SeekBar, max, min, cur);
    }

    /** From now on a moved bar changes the spacing (setting the bars' values doesn't). */
    public void setInited(boolean inited) {
        mInited = inited;
    }

    /**
     * Stores the range even while the bar is still null, so bind can apply it at build; e.g. max
     * 30, min 5, cur 12 gives a bar of 0..25 sitting at 7.
     */
    private void set(int index, SeekBar bar, int max, int min, int cur) {
        mRanges[index] = new int[]{max, min, cur};
        if (bar != null) {
            bar.setMax(max - min);
            bar.setProgress(cur - min);
        }
    }

    private SeekBar bind(View root, int id, final int index) {
        SeekBar bar = (SeekBar) root.findViewById(id);
        // Applies a range set before build; with none, the bar keeps its layout defaults and
        // min(index) adds 0.
        if (mRanges[index] != null) {
            bar.setMax(mRanges[index][0] - mRanges[index][1]);
            bar.setProgress(mRanges[index][2] - mRanges[index][1]);
        }
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only user moves are passed on, as real values: progress 7 with
                // min 5 and bar max 25 reports 12 and 30.
                if (fromUser && mInited && mListener != null) {
                    mListener.onSeek(seekBar, progress + min(index), seekBar.getMax() + min(index));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No fromUser check here; lifting the finger sends the final value through adjust
                // once the window is marked inited.
                if (mInited && mListener != null) {
                    mListener.adjust(seekBar, seekBar.getProgress() + min(index), seekBar.getMax() + min(index));
                }
            }
        });
        return bar;
    }

    private int min(int index) {
        return mRanges[index] == null ? 0 : mRanges[index][1];
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_custom_distance, null);
        mDuanLine_SeekBar = bind(root, R.id.read_distance_sect, 0);
        mLineLine_SeekBar = bind(root, R.id.read_distance_line, 1);
        mUDLine_SeekBar = bind(root, R.id.read_distance_ud, 2);
        mLRLine_SeekBar = bind(root, R.id.read_distance_lr, 3);
        // The reset only calls out and leaves the bars as they are; they show restored values only
        // if the setters are called again.
        root.findViewById(R.id.read_distance_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResetListener != null) {
                    mResetListener.run();
                }
            }
        });
        addButtom(root, 0);
    }
}
