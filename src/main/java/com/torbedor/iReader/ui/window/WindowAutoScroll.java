/*
 * Builds the auto-scroll panel in WindowBase's bottom area and reports each speed change and the
 * stop tap to a ListenerAutoScroll. init and the setters only store values, so they must be called
 * before build inflates the layout. setAotoScrollText can also be called later, because it stores
 * the mode and writes the label only once the view exists. The slider and the slower and faster
 * buttons all go through changeSpeed, which clamps the speed and keeps the slider's position in
 * step.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/**
 * The auto-scroll window: the speed (a slider with slower and faster steps), the scroll mode
 * (cover or smooth, which the reader switches) and the stop button.
 */
public class WindowAutoScroll extends WindowBase {
    private int mMax = 100;
    private int mMin = 1;
    private int mSpeed;
    private ListenerAutoScroll mListener;
    private View.OnClickListener mModeListener;
    private SeekBar mSeekBar;
    private TextView mModeView;
    /**
     * -1 means no mode has been given yet, so build leaves the label as the layout defines it.
     */
    private int mMode = -1;

    public WindowAutoScroll(Context context) {
        super(context);
    }

    /** The slider's range and its value (higher is faster). */
    public void init(int max, int min, int speed) {
        mMax = max;
        mMin = min;
        mSpeed = speed;
    }

    public void setListenerAutoScroll(ListenerAutoScroll listener) {
        mListener = listener;
    }

    /** The mode button's action. */
    public void setAutoScrollListener(View.OnClickListener listener) {
        mModeListener = listener;
    }

    /** Shows the mode that a tap switches from: 0 cover, 1 smooth. */
    public void setAotoScrollText(int mode) {
        mMode = mode;
        if (mModeView != null) {
            mModeView.setText(mode == 0 ? R.string.reader_auto_scroll_mode_cover : R.string.reader_auto_scroll_mode_smooth);
        }
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_auto_scroll, null);
        mSeekBar = (SeekBar) root.findViewById(R.id.auto_scroll_seek);
        // The slider counts from zero, so its range is shifted by mMin: with min 1 and max 100 it
        // runs 0..99, and progress 0 stands for speed 1.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mSpeed - mMin);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A speed is reported only when the finger is released, so one drag sends one
                // change rather than one per step. Change type 0 marks a slider change; -1 and 1
                // mark the button steps.
                changeSpeed(seekBar.getProgress() + mMin, 0);
            }
        });
        root.findViewById(R.id.auto_scroll_slower).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(mSpeed - 1, -1);
            }
        });
        root.findViewById(R.id.auto_scroll_faster).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeed(mSpeed + 1, 1);
            }
        });
        mModeView = (TextView) root.findViewById(R.id.auto_scroll_mode);
        mModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModeListener != null) {
                    mModeListener.onClick(v);
                }
            }
        });
        // Applies a mode that was set before the label view existed.
        if (mMode >= 0) {
            setAotoScrollText(mMode);
        }
        root.findViewById(R.id.auto_scroll_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.changeScrollStatus(false);
                }
            }
        });
        addButtom(root, 0);
    }

    private void changeSpeed(int speed, int changeType) {
        // Clamps to [mMin, mMax] first, so the buttons cannot step past the ends. At speed 100
        // with max 100, faster still reports 100 with change type 1.
        mSpeed = Math.max(mMin, Math.min(mMax, speed));
        // Moving the slider here also fires onProgressChanged, which does nothing in this window,
        // so no second report is sent.
        mSeekBar.setProgress(mSpeed - mMin);
        if (mListener != null) {
            mListener.changeSpeed(mSpeed, changeType);
        }
    }
}
