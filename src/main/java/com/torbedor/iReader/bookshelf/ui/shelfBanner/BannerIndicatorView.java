/*
 * Draws a horizontally centred row of `count` circles and highlights the one at `currentIndex`.
 * Colours, radius, spacing and the initial count come from styled attributes. `setCount` and
 * `setCurrentPosition` update the state and request a redraw. `onSizeChanged` stores the vertical
 * centre, which `drawIndicators` uses for every dot.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class BannerIndicatorView extends View {
    public static final int STYLE_STROKE = 0;
    public static final int STYLE_FILL = 1;
    private int count;
    private int style;
    /**
     * -1 means no dot is selected; `onDraw` draws nothing until a position of 0 or more is set.
     */
    private int currentIndex = -1;
    private int selectedColor;
    private int normalColor;
    private int radius;
    private int spacing;
    /**
     * Vertical centre of every dot, set in `onSizeChanged`; it stays 0 until the view has been
     * sized.
     */
    private int centerY;
    private Paint paint;
    private boolean visible;

    public BannerIndicatorView(Context context) {
        this(context, null);
    }

    public BannerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index: 0 visible, 1 selected colour, 2 normal colour, 3 radius
        // (default 2dp), 4 spacing (default 7dp), 5 count.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.vellelor.iReader.shiguang.R.styleable.BannerIndicatorView, defStyleAttr, 0);
        visible = typedArray.getBoolean(0, true);
        selectedColor = typedArray.getColor(1, 0xff999999);
        normalColor = typedArray.getColor(2, 0xff999999);
        radius = typedArray.getDimensionPixelSize(3, Util.dipToPixel2(context, 2));
        spacing = typedArray.getDimensionPixelSize(4, Util.dipToPixel2(context, 7));
        count = typedArray.getInt(5,0);
        typedArray.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setColor(normalColor);
    }

    /**
     * 平铺/填充
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setCount(int count , int currentPos) {
        // A negative count is ignored, but the position is still applied and a redraw is posted,
        // which works from any thread.
        if(count >= 0){
            this.count = count;
        }
        setCurrentPosition(currentPos);
        postInvalidate();
    }

    /**
     * 选中
     */
    public void setCurrentPosition(int currentPos) {
        // An unchanged position does nothing. Otherwise a redraw is requested only when there are
        // at least two dots and the index is below count, with `invalidate` on the main thread and
        // `postInvalidate` on other threads.
        if(currentIndex != currentPos) {
            currentIndex = currentPos;
            // Indices run from 0 to count-1.
            visible = count > 1 && currentIndex < count;
            if(visible) {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    invalidate();
                } else {
                    postInvalidate();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(count > 1 && currentIndex >=0) {
            drawIndicators(canvas);
        }
    }

    private void drawIndicators(Canvas canvas) {
        // Example: count 3, radius 4 and spacing 14 give a total of 24+28=52. In a view 200 wide
        // the row's left edge is 100-26=74, so the dot centres are 78, 100 and 122.
        int totalWidth = count * radius * 2 + (count - 1) * spacing;
        int indicatorLeftEdgePosition = getWidth() / 2 - totalWidth / 2;
        for (int i = 0; i < count; i++) {
            // In stroke style the selected dot is filled and the others are outlined; any other
            // style leaves the paint style as it is.
            if(style == STYLE_STROKE) {
                paint.setStyle(i == currentIndex ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            }
            paint.setColor(i == currentIndex ? selectedColor : normalColor);
            float x = indicatorLeftEdgePosition + radius + (spacing + radius * 2) * i;
            canvas.drawCircle(x, centerY, radius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerY = getHeight() / 2;
    }
}
