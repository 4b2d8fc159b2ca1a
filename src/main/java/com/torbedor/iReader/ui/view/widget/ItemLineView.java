/*
 * Draws a single settings-style row directly on a canvas. On the left it shows an optional icon
 * and a title. On the right it shows an arrow, a red dot or "NEW" badge, a right-aligned
 * description and, once setChecked is called, a line-and-thumb switch. initAttributes fills the
 * text paints from attributes or defaults; setters change state and call invalidate, and onDraw
 * runs the draw helpers in a fixed order, each computing its x from padding and the widths of the
 * pieces to its right. The switch, dot and badge paints are built lazily on first draw, clicks go
 * to an OnItemListener, and theme changes recolor the text and switch.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class ItemLineView extends View
		implements android.view.View.OnClickListener, OnThemeChangedListener {

	/**
	 * Callback set through setOnItemListener; onClick is invoked from the view's own click handler
	 * with this row as its argument.
	 */
	public interface OnItemListener {

		void onItemSwitched(View v, boolean isChecked);
		
		void onClick(View v);
	}

	
	private String title;
	private int titleTextSize;
	private int titleColor;
	/**
	 * Reused scratch rect; getTextBounds overwrites it on each title draw, after which its left is
	 * shifted by padding, icon width and spacing.
	 */
	private Rect titleBounds;
	private Paint titlePaint;

	
	private Drawable iconDrawable;
	private int iconSize;

	private Drawable arrowDrawable;
	private int arrowWidth;
	private int arrowSize;

	/**
	 * Scratch rect refilled by getTextBounds for the description text on each draw.
	 */
	private Rect descBounds;
	private String rightText;
	private Paint descPaint;
	private int descTextSize;
	private int descColor;
	
	
	private boolean showRedPoint = false;
	private int redPointRadius;
	private Paint redPointPaint;

	
	
	private boolean showNewBadge = false;;
	private Paint newBadgePaint;
	private int newBadgeSize;
	private Drawable badgeDrawable;
	/**
	 * Holds the measured bounds of "NEW" from the latest badge draw; getNewBadgeWidth reads its
	 * width to push the description left.
	 */
	private Rect newBadgeBounds;

	
	/**
	 * False until setChecked is first called; it then stays true and the switch is drawn on every
	 * onDraw.
	 */
	private boolean switchStateSet;
	private boolean switchChecked;
	private GradientDrawable thumbDrawable;
	private Paint switchLinePaint;	
	private int switchWidth;
	private int switchSize;
	/**
	 * Thumb position from 0 (off, left end) to 1 (on, right end); values in between occur only
	 * while ToggleAnimation runs.
	 */
	private float switchProgress = 0f;

	
	private OnItemListener listener;

	public ItemLineView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public ItemLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ItemLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	public void setOnItemListener(OnItemListener linstener) {
		this.listener = linstener;
	}

	public void setIconDrawable(Drawable drawable) {
		this.iconDrawable = drawable;
		invalidate();
	}

	public void setArrowDrawable(Drawable drawable) {
		this.arrowDrawable = drawable;
		invalidate();
	}

	public void setTextColor(@ColorInt int color) {
		this.titleColor = color;
		this.titlePaint.setColor(titleColor);
		invalidate();
	}

	public void setDescColor(@ColorInt int color) {
		this.descColor = color;
		this.descPaint.setColor(descColor);
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.titleTextSize = textSize;
		this.titlePaint.setTextSize(titleTextSize);
		invalidate();
	}

	public void setDescSize(int descSize) {
		this.descTextSize = descSize;
		this.descPaint.setTextSize(descTextSize);
		invalidate();
	}

	public void setTitle(String string) {
		title = string;
		invalidate();
	}

	public void setRightText(String text) {
		this.rightText = text;
		invalidate();
	}

	public void setRedPoint(boolean isShow) {
		this.showRedPoint = isShow;
		invalidate();
	}

	/**
	 * Besides drawing the badge, this widens the gap left of the description through
	 * getNewBadgeWidth and getNewBadgeSpacing.
	 */
	public void setNewRedPointVisibility(boolean isShowRedNew) {
		this.showNewBadge = isShowRedNew;
		invalidate();
	}

	public void clearBadges() {
		showNewBadge = false;
		showRedPoint = false;
		invalidate();
	}

	/**
	 * Turns the row into a switch: rightText is cleared so no description overlaps the switch
	 * area, and switchStateSet enables drawSwitch. With isAnim the thumb slides over
	 * ToggleAnimation's 150 ms; otherwise progress jumps straight to 0 or 1 and prepareSwitch
	 * picks the matching shape on the next draw.
	 */
	public void setChecked(boolean isChecked, boolean isAnim) {
		rightText = "";
		switchStateSet = true;
		switchChecked = isChecked;
		if (isAnim) {
			Animation animation = new ToggleAnimation();
			startAnimation(animation);
		} else {
			switchProgress = switchChecked ? 1 : 0;
			invalidate();
		}
	}
	
	/**
	 * Reads the ItemLineView styleable by index (0 icon, 1 arrow, 2 title color, 3 title size, 4
	 * desc color, 5 desc size, 6 title, 7 right text), so the indices must match the declared
	 * attribute order. Without attributes only colors and sizes get defaults, and title, right
	 * text and drawables stay null. Both paths then build the two text paints, fixed dp sizes and
	 * scratch rects, and make the view its own click listener.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.ItemLineView);

			arrowDrawable = a.getDrawable(1);
			iconDrawable = a.getDrawable(0);
			titleColor = a.getColor(2,
					getResources().getColor(R.color.color_common_text_primary));
			descColor = a.getColor(4,
					getResources().getColor(R.color.color_common_text_secondary));
			titleTextSize = (int) a.getDimension(3, Util.spToPixel(getContext(), 16));
			descTextSize = (int) a.getDimension(5, Util.spToPixel(getContext(), 12));
			title = a.getString(6);
			rightText = a.getString(7);
			a.recycle();
		} else {
			titleColor = getResources().getColor(R.color.color_common_text_primary);
			descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
			titleTextSize = Util.spToPixel(getContext(), 16);
			descTextSize = Util.spToPixel(getContext(), 12);
		}
		
		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(titleTextSize);
		titlePaint.setColor(titleColor);
		titlePaint.setTextAlign(Paint.Align.LEFT);

		descPaint = new Paint();
		descPaint.setAntiAlias(true);
		descPaint.setTextSize(descTextSize);
		descPaint.setColor(descColor);
		// Right alignment makes the x passed to drawText the text's right edge, which
		// drawRightText relies on.
		descPaint.setTextAlign(Paint.Align.RIGHT);
		
		
		iconSize = Util.dipToPixel(getContext(), 17);
		
		
		arrowSize = Util.dipToPixel(getContext(), 10);
		arrowWidth = Util.dipToPixel(getContext(), 6);

		
		
		switchWidth = Util.dipToPixel(getContext(), 38);
		switchSize = Util.dipToPixel(getContext(), 20);
		
		
		titleBounds = new Rect();
		descBounds = new Rect();
		newBadgeBounds = new Rect();

		setOnClickListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Order matters: drawNewBadge fills newBadgeBounds before drawRightText reads its width to
	 * place the description.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawIcon(canvas);
		drawArrow(canvas);
		drawSwitch(canvas);
		drawTitle(canvas);
		drawRedPoint(canvas);
		drawNewBadge(canvas);
		drawRightText(canvas);
	}

	
	/**
	 * Centers the icon vertically at the left padding; with a null icon nothing is drawn.
	 */
	private void drawIcon(Canvas canvas) {
		if (iconDrawable != null) {
			iconDrawable.setBounds(getPaddingLeft(), (getHeight() - iconSize) / 2,
					getPaddingLeft() + iconSize, (getHeight() + iconSize) / 2);
			iconDrawable.draw(canvas);
			titleBounds.left = getPaddingLeft() + iconSize + getIconSpacing();
		} else {
			titleBounds.left = getPaddingLeft();
		}
	}

	
	/**
	 * Pins the arrow to the right padding and centers it vertically; e.g. measured width 360 px,
	 * right padding 16 and arrowWidth 6 give left 338 and right 344.
	 */
	private void drawArrow(Canvas canvas) {
		if (arrowDrawable != null) {
			arrowDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - arrowWidth,
					(getHeight() - arrowSize) / 2,
					getMeasuredWidth() - getPaddingRight(),
					(getHeight() + arrowSize) / 2);
			arrowDrawable.draw(canvas);
		}
	}

	
	/**
	 * getTextBounds resets titleBounds, so the x is the glyphs' own left offset plus left padding,
	 * icon width and icon spacing, and UiUtil supplies a vertically centered baseline. E.g. at
	 * density 1 with 16 px padding, a 17 px icon and 10 px spacing, the title starts near x 43.
	 */
	private void drawTitle(Canvas canvas) {
		if (!TextUtils.isEmpty(title)) {
			titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
			titleBounds.left += getPaddingLeft() + getIconWidth() + getIconSpacing();
			int baselineY = UiUtil.getVerticalBaseLineY(this, titlePaint);
			canvas.drawText(title, titleBounds.left,
					baselineY, titlePaint);
		}
	}

	
	/**
	 * With right-aligned descPaint, startX is the description's right edge: width minus right
	 * padding, arrow width and spacing, and badge width and spacing. E.g. width 360, padding 16,
	 * arrow 6 + 10 and no badge at density 1 give startX 328.
	 */
	private void drawRightText(Canvas canvas) {
		if (!TextUtils.isEmpty(rightText)) {
			descPaint.getTextBounds(rightText, 0, rightText.length(), descBounds);
			descBounds.left += getPaddingLeft() + getIconWidth() + getIconSpacing() + getDescSpacing();
			int startX = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpacing()
					- getNewBadgeWidth() - getNewBadgeSpacing();

			int baseline = UiUtil.getVerticalBaseLineY(this, descPaint);
			canvas.drawText(rightText, startX, baseline, descPaint);
		}
	}

	
	/**
	 * Draws a horizontal track of switchWidth at the right padding and a thumb square of
	 * switchSize moved along it by switchProgress. E.g. at density 1 there are 38 - 20 = 18 px of
	 * travel, so progress 0.5 puts the thumb 9 px right of the track start. Any throwable while
	 * drawing is logged instead of leaving onDraw.
	 */
	private void drawSwitch(Canvas canvas) {
		if (switchStateSet) {
			try {
				prepareSwitch();

				int startX = getMeasuredWidth() - getPaddingRight() - switchWidth;
				canvas.drawLine(startX, getMeasuredHeight() / 2, startX + switchWidth,
						getMeasuredHeight() / 2, switchLinePaint);
				int thumbStartX = (int) (startX + (switchWidth - switchSize) * switchProgress);
				thumbDrawable.setBounds(thumbStartX, (getMeasuredHeight() - switchSize) / 2,
						thumbStartX + switchSize, (getMeasuredHeight() + switchSize) / 2);
				thumbDrawable.draw(canvas);
			} catch (Throwable e) {
				LOG.E("ItemLineView", "drawSwitchButton", e);
			}
		}
	}

	
	/**
	 * Centers the dot on the arrow's left edge less the arrow spacing, just left of the arrow;
	 * with no arrow both terms are 0 and the dot sits at the right padding.
	 */
	private void drawRedPoint(Canvas canvas) {
		if (showRedPoint) {
			prepareRedPoint();

			int cordinateX = getMeasuredWidth() - getPaddingRight() - getArrowSpacing()
					- getArrowWidth();
			canvas.drawCircle(cordinateX, getMeasuredHeight() / 2, redPointRadius, redPointPaint);
		}
	}

	
	/**
	 * The badge is as wide as "NEW" measured with descPaint, not with the smaller badge paint, and
	 * ends where the arrow area begins; the CENTER-aligned badge paint then centers the text in
	 * it.
	 */
	private void drawNewBadge(Canvas canvas) {
		if (showNewBadge) {
			prepareNewBadge();
			
			final String txt = "NEW";
			descPaint.getTextBounds(txt, 0, txt.length(), newBadgeBounds);
			int right = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpacing();
			int left = right - newBadgeBounds.width();
			badgeDrawable.setBounds(left, (getHeight() - newBadgeSize) / 2, right, (getMeasuredHeight() + newBadgeSize) / 2);
			badgeDrawable.draw(canvas);
			
			int baselineY = UiUtil.getVerticalBaseLineY(this, newBadgePaint);
			canvas.drawText(txt, (left + right)/2, baselineY, newBadgePaint);
		}
	}

	/**
	 * Registered in initAttributes; forwards every click with this row when a listener is set.
	 */
	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onClick(this);
		}
	}

	/**
	 * Creates the track paint once, then picks shape and color only at the ends: the unswitched
	 * resource shape at 0, or the theme's switched shape stroked in theme red at 1. Intermediate
	 * progress keeps whatever drawable and color were set last.
	 */
	private void prepareSwitch() {
		if (switchLinePaint == null) {
			int strokeWidth = Util.dipToPixel(getContext(), 1.5f);
			
			switchLinePaint = new Paint();
			switchLinePaint.setAntiAlias(true);
			switchLinePaint.setStrokeWidth(strokeWidth);
		}
		if (switchProgress == 0) {
			thumbDrawable = (GradientDrawable) getResources()
					.getDrawable(R.drawable.item_line_view_unswitched_shape);

			switchLinePaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
		} else if (switchProgress == 1) {
			thumbDrawable = (GradientDrawable) ThemeManager.getInstance()
					.getDrawable(R.drawable.item_line_view_switched_shape);

			int switchLineColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
			switchLinePaint.setColor(switchLineColor);

			thumbDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), switchLineColor);
		}
	}

	
	/**
	 * Built once on first need; the color is read from the theme at that moment and the radius is
	 * 3.5 dp.
	 */
	private void prepareRedPoint() {
		if (redPointPaint == null) {
			redPointPaint = new Paint();
			redPointPaint.setAntiAlias(true);
			redPointPaint.setColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
			redPointRadius = Util.dipToPixel(getContext(), 3.5f);
		}
	}

	
	/**
	 * Creates the white, 6 sp, centered badge text paint and the red background once, with a badge
	 * height of 10 dp.
	 */
	private void prepareNewBadge() {
		if (newBadgePaint == null) {
			newBadgePaint = new Paint();
			newBadgePaint.setAntiAlias(true);
			newBadgePaint.setColor(getResources().getColor(R.color.white));
			newBadgePaint.setTextSize(Util.spToPixel(getContext(), 6));
			newBadgePaint.setTextAlign(Paint.Align.CENTER);
			
			badgeDrawable = getResources().getDrawable(R.drawable.bg_shape_red);
			newBadgeSize = Util.dipToPixel(getContext(), 10);
		}
	}

	
	/**
	 * Description spacing equals icon spacing: 10 dp with an icon, 0 without.
	 */
	private int getDescSpacing() {
		
		return getIconSpacing();
	}

	
	/**
	 * Each spacing and width helper returns 0 when its element is absent, so the sums in the draw
	 * methods leave no gap for missing pieces.
	 */
	private int getIconSpacing() {
		return iconDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
	}

	
	private int getArrowSpacing() {
		return arrowDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
	}

	
	private int getNewBadgeSpacing() {
		return showNewBadge ? Util.dipToPixel(getContext(), 10) : 0;
	}

	
	/**
	 * Reads bounds measured by drawNewBadge, which runs earlier in the same onDraw.
	 */
	private int getNewBadgeWidth() {
		return showNewBadge ? newBadgeBounds.width() : 0;
	}

	
	private int getArrowWidth() {
		return arrowDrawable == null ? 0 : arrowWidth;
	}

	
	private int getIconWidth() {
		return iconDrawable == null ? 0 : iconSize;
	}

	/**
	 * Recolors the switch track only when the switch has been prepared and rests at 0 or 1, and
	 * takes title and description colors from the theme, replacing any set through setters or
	 * attributes.
	 */
	@Override
	public void onThemeChanged(boolean refreshAll) {
		int thumbColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
		
		GradientDrawable thumbStoke = (GradientDrawable) getResources()
				.getDrawable(R.drawable.item_line_view_switched_shape);
		thumbStoke.setStroke(Util.dipToPixel(getContext(), 1.5f), thumbColor);

		if (switchLinePaint != null && thumbDrawable != null) {
			if (switchProgress == 0) {
				switchLinePaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
			} else if (switchProgress == 1) {
				switchLinePaint.setColor(thumbColor);
			}
		}
		
		descPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));
		titlePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_color));

		invalidate();
	}

	
	/**
	 * Moves switchProgress toward switchChecked over 150 ms; fill-after keeps the final frame.
	 */
	private class ToggleAnimation extends Animation {

		public ToggleAnimation() {
			setDuration(150);
			setFillAfter(true);
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// Off-to-on counts up and on-to-off counts down, so the thumb always ends on the
			// checked side.
			if (switchChecked)
				switchProgress = interpolatedTime;
			else
				switchProgress = 1 - interpolatedTime;

			// The paint must exist before the end-state colors below are set on it.
			if (switchLinePaint == null) {
				prepareSwitch();
			}

			// The exact ends are reached at interpolatedTime 0 and 1, where shape and colors swap
			// as in prepareSwitch.
			if (switchProgress == 0) {
				switchLinePaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
				thumbDrawable = (GradientDrawable) getResources()
						.getDrawable(R.drawable.item_line_view_unswitched_shape);
			} else if (switchProgress == 1) {
				thumbDrawable = (GradientDrawable) ThemeManager.getInstance()
						.getDrawable(R.drawable.item_line_view_switched_shape);

				int focusColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
				switchLinePaint.setColor(focusColor);
				thumbDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), focusColor);
			}

			invalidate();
		}
	}

}
