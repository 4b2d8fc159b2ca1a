/*
 * Root layout of the simple gallery. After drawing its children, it paints a translucent rounded
 * pill in the bottom-left corner with a "current / total" label whenever setShowIndex(true) is
 * set. GalleryManager turns the flag on, feeds one-based numbers through setIndex and calls
 * postInvalidate so the label is redrawn.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.tools.Util;

/**
 * 图集页面下小图状态的根布局
 *
 */
public class GalleryRelativeLayout extends RelativeLayout {

	private Paint paint;
	private int totalCount;
	private int currentIndex;
	private boolean showIndex;

	/**
	 * Pill geometry in dp: the pill spans x 10–50 and y from height-30 to height-10, and the text
	 * is centred on x=30 and y=height-20.
	 */
	private int pillRight = Util.dipToPixel(getContext(), 50);
	private int pillCenterX = Util.dipToPixel(getContext(), 30);
	private int pillBottomMargin = Util.dipToPixel(getContext(), 20);
	private int pillPadding = Util.dipToPixel(getContext(), 10);
	private int indexTextSize = Util.sp2px(getContext(), 12);

	public GalleryRelativeLayout(Context context) {
		super(context);
		initPaint();
	}

	public GalleryRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
	}

	public void setShowIndex(boolean isShowIndex) {
		showIndex = isShowIndex;
	}

	public void setIndex(int currIndex, int count) {
		currentIndex = currIndex;
		totalCount = count;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the pill sits above the pager.
		super.dispatchDraw(canvas);
		if (showIndex) {

			// ARGB black at about one-third opacity.
			paint.setColor(0x55000000);
			RectF mRect = new RectF(pillPadding, getHeight() - pillCenterX, pillRight, getHeight() - pillPadding);
			canvas.drawRoundRect(mRect, pillPadding, pillPadding, paint);

			TextPaint textPaint = new TextPaint();
			textPaint.setColor(getResources().getColor(R.color.white));
			textPaint.setTextSize(indexTextSize);
			// currentIndex already arrives one-based, giving for example "3 / 8".
			String text = currentIndex + " / " + totalCount;
			float[] widths = new float[text.length()];
			textPaint.getTextWidths(text, widths);
			float textW = 0;
			for (float f : widths) {
				textW += f;
			}
			float textH = Math.abs(textPaint.ascent()) + textPaint.descent();
			// Baseline = height-20 - textH/2 + ascent, which centres the text's box vertically
			// inside the pill.
			canvas.drawText(text, pillCenterX - textW / 2, getHeight() - pillBottomMargin - textH / 2 + Math.abs(textPaint.ascent()), textPaint);
		}
	}

}
