package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The entry to what is playing (a book read aloud): moving bars while something plays, hidden
 * while nothing does. TrendsHelper keeps the play state and tells the registered entries.
 */
public class PlayTrendsView extends ImageView {

    /** What the entry reports: shown to the user, and tapped. */
    public interface OnPlayListener {
        void onExpose();

        void onPlayClick();
    }

    /** The listener under the name that the comic menu uses. */
    public interface OnShowClickListener extends OnPlayListener {
    }

    private static final int BARS = 3;
    private static final long FRAME_MS = 120;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBarLong;
    private int mBarPad;
    private int mBarWidth;
    private boolean mApplyTheme = true;
    private boolean mPlaying;
    private int mFrame;
    private OnPlayListener mPlayListener;

    public PlayTrendsView(Context context) {
        this(context, null);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarLong = Util.dipToPixel(context, 14);
        mBarPad = Util.dipToPixel(context, 2);
        mBarWidth = Util.dipToPixel(context, 2);
        mPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_image_color));
        // Hidden until setPlaying(true). The colour is read from the theme here and again in
        // onThemeChanged.
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayListener != null) {
                    mPlayListener.onPlayClick();
                }
            }
        });
    }

    /** The bars' longest length, the gap between them and their width, in pixels. */
    public void setViewCustom(int barLong, int barPad, int barWidth) {
        mBarLong = barLong;
        mBarPad = barPad;
        mBarWidth = barWidth;
        // The measured size depends on these values, so a new layout is requested.
        requestLayout();
    }

    public void setDefaultPadding() {
        int padding = Util.dipToPixel(getContext(), 10);
        setPadding(padding, padding, padding, padding);
    }

    /** Whether the bars take the theme's colour when the theme changes. */
    public void setApplyTheme(boolean applyTheme) {
        mApplyTheme = applyTheme;
    }

    public void setAnimColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setPlayListener(OnPlayListener listener) {
        mPlayListener = listener;
    }

    public void onThemeChanged() {
        if (mApplyTheme) {
            setAnimColor(ThemeManager.getInstance().getColor(R.color.theme_image_color));
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Shows the moving bars while playing; hides the entry otherwise. */
    public void setPlaying(boolean playing) {
        mPlaying = playing;
        // GONE frees the entry's space. onExpose fires on every call with true, not only when the
        // state changes.
        setVisibility(playing ? VISIBLE : GONE);
        if (playing && mPlayListener != null) {
            mPlayListener.onExpose();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for three bars and two gaps. With 2 px bars and 2 px gaps that is 3*2 + 2*2 = 10
        // px, plus padding.
        int w = BARS * mBarWidth + (BARS - 1) * mBarPad + getPaddingLeft() + getPaddingRight();
        int h = mBarLong + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bars grow upward from the top of the bottom padding.
        int bottom = getHeight() - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < BARS; i++) {
            // Each bar runs two frames ahead of the one before it, so the bars rise and fall out
            // of step.
            int step = (mFrame + i * 2) % 6;
            // Steps 0 to 5 give 3, 4, 5, 6, 5, 4 sixths of the longest bar. With 14 px that is 7,
            // 9, 11, 14, 11, 9 px.
            int len = mBarLong * (3 + (step < 3 ? step : 6 - step)) / 6;
            canvas.drawRect(x, bottom - len, x + mBarWidth, bottom, mPaint);
            x += mBarWidth + mBarPad;
        }
        // The animation drives itself: each frame schedules the next one 120 ms later. It stops
        // once mPlaying is false.
        if (mPlaying) {
            mFrame++;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
