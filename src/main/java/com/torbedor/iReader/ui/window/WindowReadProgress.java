package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.vellelor.iReader.shiguang.R;

/**
 * The reading progress window: the position in the book (in ten-thousandths) or the page of the
 * chapter, steps back and forward, the previous and next chapter and the way back to where the
 * reader was ("Pre", "Next" and "Reset" are the tags that the window's click listener gets).
 */
public class WindowReadProgress extends WindowBase {
    /**
     * In book mode the bar runs 0..10000, so a position of 0.375 becomes 3750.
     */
    private static final int PERCENT_MAX = 10000;
    private LayoutCore mCore;
    private boolean mByPage;
    private int mStep = 1;
    private ListenerChangeSeek mSeekListener;
    private ListenerSeekBtnClick mBtnListener;
    private OnClickListener mClickListener;
    private SeekBar mSeekBar;
    private TextView mChapView;

    public WindowReadProgress(Context context) {
        super(context);
    }

    /** byPage: the bar runs over the chapter's pages, else over the book; step is pages a step. */
    public void init(LayoutCore core, boolean byPage, int unused, int step) {
        mCore = core;
        mByPage = byPage;
        mStep = step;
    }

    public void setListenerChangeSeek(ListenerChangeSeek listener) {
        mSeekListener = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mBtnListener = listener;
    }

    /**
     * The Pre, Next and Reset buttons pass their clicks to this listener; the window view gets
     * none.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    /** The layout of the pages is under way (0..99); 99 when it is done, when the bar shows the position again. */
    public void onChangeDivideStatus(int percent) {
        // Before build there is nothing to show.
        if (mChapView == null) {
            return;
        }
        // 99 or more counts as done, and the chapter name returns.
        if (percent >= 99) {
            refresh();
        } else {
            mChapView.setText(getResources().getString(R.string.reader_progress_dividing, percent));
        }
    }

    private int max() {
        // In page mode the maximum is pages - 1, so the last page sits at the end. With no pages
        // it is 0, not -1.
        return mByPage ? Math.max(0, mCore.getPageCountInChapter() - 1) : PERCENT_MAX;
    }

    private int current() {
        // The cast truncates toward zero.
        return mByPage ? mCore.getCurPageIndexInChapter() : (int) (mCore.getPositionPercent() * PERCENT_MAX);
    }

    private void refresh() {
        mSeekBar.setMax(max());
        mSeekBar.setProgress(current());
        mChapView.setText(mCore.getChapterNameCur());
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_progress, null);
        mChapView = (TextView) root.findViewById(R.id.read_progress_chap);
        mSeekBar = (SeekBar) root.findViewById(R.id.read_progress_seek);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekListener != null) {
                    mSeekListener.onSeek(seekBar, seekBar.getProgress());
                }
                // After the listener moves the reader, the bar is set back to the core's actual
                // position.
                refresh();
            }
        });
        OnClickListener step = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = v.getId() == R.id.read_progress_forward ? mStep : -mStep;
                int value = current();
                if (mBtnListener != null) {
                    // The last two flags say a step would go past the chapter's last page or
                    // before its first, in page mode only. In book mode both are false. With 10
                    // pages, at index 9 a forward step of 1 gives 10 > 9, so the first flag is
                    // true.
                    mBtnListener.onClick(value, s, mByPage && value + s > max(), mByPage && value + s < 0);
                }
                refresh();
            }
        };
        root.findViewById(R.id.read_progress_back).setOnClickListener(step);
        root.findViewById(R.id.read_progress_forward).setOnClickListener(step);
        OnClickListener tagged = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(v);
                }
                refresh();
            }
        };
        root.findViewById(R.id.read_progress_pre).setOnClickListener(tagged);
        root.findViewById(R.id.read_progress_next).setOnClickListener(tagged);
        root.findViewById(R.id.read_progress_reset).setOnClickListener(tagged);
        // init must have run before build, because refresh reads mCore.
        refresh();
        addButtom(root, 0);
    }
}
