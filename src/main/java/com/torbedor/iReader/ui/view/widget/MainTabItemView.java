/*
 * Draws one bottom navigation tab: an icon above a label, an optional dot at the icon's top-right,
 * and a selection animation. setSelected starts TabSelectAnimation, which feeds animProgress from
 * 0 to 1 into onDraw. The normal icon shows early, the selected icon fades in, and drawTabIcon
 * grows a tabType-specific overlay shape. Colors come from ThemeManager, with icons tinted by the
 * label colors unless the theme's is_wood flag is set, and onThemeChanged reloads them all.
 * setTopIconResId must run before the first draw, since onDraw draws from iconDrawables.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class MainTabItemView extends View implements OnThemeChangedListener{

	private String bottomText;

	private Paint textPaint;
	private Paint dotPaint;

	/**
	 * Index 0 holds the normal icon and index 1 the selected one; textColors uses the same
	 * indices.
	 */
	private Drawable[] iconDrawables = new Drawable[2];

	/**
	 * Overlay shape chosen by tabType 0 to 3; any other type leaves it null and drawTabIcon draws
	 * nothing.
	 */
	private Drawable tabIcon;

	private Rect textBounds = new Rect();

	private Rect iconBounds = new Rect();
	private int iconSize;

	private boolean selected;

	private boolean showRedPoint;
	private TabSelectAnimation selectAnimation;

	private int[] textColors = new int[2];
	private Rect tempBoundsK = new Rect();
	private Rect tempBoundsL = new Rect();
	/**
	 * 0 while unselected; during selection it follows the animation's interpolated time up to 1.
	 */
	private float animProgress = 0f;

	/**
	 * Pixel sizes are computed in field initializers, which run after super(context), so
	 * getContext() is already available.
	 */
	private int gapSmall = Util.dipToPixel(getContext(), 3);
	private int offset6 = Util.dipToPixel(getContext(), 6);;
	private int width7 = Util.dipToPixel(getContext(), 7);
	private int offset16 = Util.dipToPixel(getContext(), 16);
	private int width8 = Util.dipToPixel(getContext(), 8);
	private int height11 = Util.dipToPixel(getContext(), 11);
	private int height14 = Util.dipToPixel(getContext(), 14);
	private int offset10_3 = Util.dipToPixel(getContext(), 10.3f);
	private int offset2_7 = Util.dipToPixel(getContext(), 2.7f);
	private int offset3_7 = Util.dipToPixel(getContext(), 3.7f);
	private int offset4_3 = Util.dipToPixel(getContext(), 4.3f);
	private int offset4_7 = Util.dipToPixel(getContext(), 4.7f);
	private int offset5_7 = Util.dipToPixel(getContext(), 5.7f);
	private int offset4 = Util.dipToPixel(getContext(), 4.0f);
	private int offset22_3 = Util.dipToPixel(getContext(), 22.3f);

	private Paint tintPaint;
	private int normalIconResId, selectedIconResId;
	/**
	 * Values 0 to 3 pick the overlay icon and its motion in drawTabIcon; 2 also gets a shorter
	 * fade and a longer animation.
	 */
	private int tabType;

	public MainTabItemView(Context context, int type) {
		super(context);
		this.tabType = type;
		initPaints();
	}

	private void initPaints() {
		setClickable(true);

		textPaint = new Paint();
		dotPaint = new Paint();

		textColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
		// The selected color depends on the theme's is_wood flag.
		textColors[1] = ThemeManager.getInstance().getColor(ThemeManager.getInstance().getBoolean(R.bool.is_wood) ?R.color.theme_color_tab_select : R.color.theme_color_font);

		textPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
		textPaint.setAntiAlias(true);
		dotPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
		dotPaint.setAntiAlias(true);

		iconSize = Util.dipToPixel2(getContext(), 24);
		
		tintPaint = new Paint();
		tintPaint.setColor(textColors[0]);
		
		loadIcons();
	}

	private void loadIcons() {
		switch (tabType) {
		case 0:
			tabIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
			break;
		case 1:
			tabIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon);
			break;
		case 2:
			tabIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_discover_icon);
			break;
		case 3:
			 tabIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
			break;
		default:
			break;

		}
	}

	/**
	 * Selecting restarts the animation after clearing any running one; deselecting stops it and
	 * resets animProgress so only the normal icon is drawn. The duration set here is replaced by
	 * TabSelectAnimation.initialize when the animation is initialized.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			if (selectAnimation == null) {
				selectAnimation = new TabSelectAnimation();
			}
			clearAnimation();
			if(tabType ==0){
				selectAnimation.setDuration(700);
			}else{
				selectAnimation.setDuration(500);
			}
			startAnimation(selectAnimation);
		} else {
			clearAnimation();
			animProgress = 0;
		}
		this.selected = selected;
		invalidate();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Loads both icons through the theme and keeps their ids so onThemeChanged can reload them;
	 * outside the wood theme both are tinted.
	 */
	public void setTopIconResId(int resIdN, int resIdP) {
		normalIconResId = resIdN;
		selectedIconResId = resIdP;
		iconDrawables[0] = ThemeManager.getInstance().getDrawable(resIdN);
		iconDrawables[1] = ThemeManager.getInstance().getDrawable(resIdP);
		if(!ThemeManager.getInstance().getBoolean(R.bool.is_wood))
			colorIconsWithFilter();
		invalidate();
	}

	/**
	 * SRC_ATOP keeps each icon's shape and paints it in the label color for its state.
	 */
	private void colorIconsWithFilter() {
		iconDrawables[0].setColorFilter(textColors[0], PorterDuff.Mode.SRC_ATOP);
		iconDrawables[1].setColorFilter(textColors[1], PorterDuff.Mode.SRC_ATOP);
	}

	public void setBottomText(String text) {
		this.bottomText = text;
		invalidate();
	}

	public void setRedPointShow(boolean show) {
		this.showRedPoint = show;
		invalidate();
	}

	public boolean hasRedPoint() {
		return showRedPoint;
	}

	/**
	 * Skips repeat calls with an unchanged state to avoid needless redraws.
	 */
	@Override
	public void setPressed(boolean pressed) {
		if (isPressed() == pressed)
			return;

		super.setPressed(pressed);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (iconDrawables.length == 0) {
			return;
		}

		if (null == bottomText) {
			return;
		}

		// Label color for the current state; the drawable picked here is the one faded in below.
		int color = textColors[selected ? 1 : 0];
		Drawable drawable = iconDrawables[selected ? 1 : 0];
		
		textPaint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);
		// Icon and label are centered together, e.g. height 56, icon 24, text height 10 and gap 3
		// give top (56 - 24 - 10 - 3) / 2 = 9.
		iconBounds.left = (getWidth() - iconSize )/ 2;
		iconBounds.top = (getHeight() - iconSize - textBounds.height() - gapSmall)/ 2;
		iconBounds.right = (getWidth() - iconSize )/ 2 + iconSize;
		iconBounds.bottom = iconBounds.top + iconSize;

		
		// The normal icon is drawn fully opaque only during the first 30 % of the animation, then
		// dropped.
		if (animProgress < 0.3f) {
			Drawable drawableBg = iconDrawables[0];
			drawableBg.setBounds(iconBounds);
			drawableBg.setAlpha(255);
			drawableBg.draw(canvas);
		}
		
		// Alpha ramps linearly over the first 60 % of progress, 30 % for tab type 2, e.g. progress
		// 0.3 on type 0 gives 0.3 * 255 / 0.6 = 127.
		int alpha = 255;
		if(tabType == 2){
			alpha = (animProgress > 0.3f)?255:(int) (animProgress * 255f / 0.3f);	
		}else{
			alpha = (animProgress > 0.6f)?255:(int) (animProgress * 255f / 0.6f);
		}
		
		if( alpha > 255){
			alpha = 255;
		}
		
		drawable.setAlpha(alpha);

		// Nothing is drawn at progress 0, so an unselected tab shows only the normal icon.
		if (animProgress > 0) {
			drawable.setBounds(iconBounds);
			drawable.draw(canvas);
		}
		
		drawTabIcon(canvas);

		textBounds.left = (getWidth() - textBounds.width() )/ 2;
		// ascent is negative, so subtracting it puts the baseline one ascent below the icon bottom
		// plus the gap.
		textBounds.top = (int) (iconBounds.bottom + gapSmall - textPaint.ascent());

		textPaint.setColor(color);
		canvas.drawText(bottomText, textBounds.left, textBounds.top, textPaint);

		// The dot radius equals the small gap, and the dot is centered on the icon's top-right
		// corner.
		if (showRedPoint) {
			float radius = gapSmall;
			canvas.drawCircle(iconBounds.right, iconBounds.top, radius, dotPaint);
		}

	}
	
	
	/**
	 * Each case scales a slice of tabIcon inside iconBounds by a rate derived from animProgress,
	 * drawing only when the rate is positive. Type 0 grows two 8 dp bars starting at progress 0.28
	 * and 0.56, e.g. progress 0.5 gives rate 0.22 / 0.44 = 0.5, a 4 dp first bar and no second
	 * bar.
	 */
	private void drawTabIcon(Canvas canvas){
		switch(tabType){
			case 0:
				float rate = (animProgress - 0.28f) / 0.44f;
				float rate1 = (animProgress - 0.56f) / 0.44f;
				// Rates are capped at 1, so the bars stop at full width once progress reaches 0.72
				// and 1.0.
				rate = rate > 1?1:rate;
				rate1 = rate1 > 1?1:rate1;
				Rect mRectIcon = new Rect();
				mRectIcon.left = iconBounds.left + gapSmall;
				mRectIcon.top = iconBounds.top + offset6;
				mRectIcon.right = (int) (mRectIcon.left + width8 * rate);
				mRectIcon.bottom = mRectIcon.top + gapSmall;
				if(rate > 0){
					tabIcon.setBounds(mRectIcon);
					tabIcon.draw(canvas);
				}
	
				mRectIcon.right =  (int) (mRectIcon.left + width8 * rate1);
				mRectIcon.top = mRectIcon.top + offset3_7;
				mRectIcon.bottom = mRectIcon.top + gapSmall;
				if(rate1 > 0){
					tabIcon.setBounds(mRectIcon);
					tabIcon.draw(canvas);
				}
				break;
			case 1:
				// Type 1 grows a vertical bar downward from 0 to 11 dp over progress 0.4 to 1.
				float rate2 = (animProgress - 0.4f) / 0.6f;;
				Rect mRectIcon2 = new Rect();
				mRectIcon2.left = iconBounds.left + offset4_3;
				mRectIcon2.right = mRectIcon2.left + width8;
				mRectIcon2.top = iconBounds.top + offset2_7;
				mRectIcon2.bottom = (int) (mRectIcon2.top + height11 * rate2);
				if(rate2 > 0){
					tabIcon.setBounds(mRectIcon2);
					tabIcon.draw(canvas);
				}
				break;
			case 2:
				//第2阶段
				if(animProgress > 0.3f && animProgress <= 0.6f){
					float rate3 = (animProgress - 0.3f) / 0.3f;
					Rect mRectIcon3 = new Rect();
					mRectIcon3.left = iconBounds.left + offset16;
					mRectIcon3.right = mRectIcon3.left + width7;
					mRectIcon3.bottom = iconBounds.top + offset22_3;
					mRectIcon3.top = (int) (mRectIcon3.bottom - offset4 - offset10_3 * (1 - rate3));
					if(rate3 > 0){
						tabIcon.setBounds(mRectIcon3);
						tabIcon.draw(canvas);
					}
				}
				//第3阶段
				if(animProgress > 0.6f){
					float rate3 = (animProgress - 0.6f) / 0.4f;
					Rect mRectIcon3 = new Rect();
					mRectIcon3.left = iconBounds.left + offset16;
					mRectIcon3.right = mRectIcon3.left + width7;
					mRectIcon3.bottom = iconBounds.top + offset22_3;
					mRectIcon3.top = (int) (mRectIcon3.bottom - offset4 - offset10_3 *  rate3);
					if(rate3 > 0){
						tabIcon.setBounds(mRectIcon3);
						tabIcon.draw(canvas);
					}
				}
				break;
			case 3:
				// Type 3 moves the top edge up by 14 dp over progress 0.4 to 1, so the block grows
				// upward from its fixed bottom.
				float rate4 = (animProgress - 0.4f) / 0.6f;
				Rect mRectIcon4 = new Rect();
				mRectIcon4.left = iconBounds.left + offset4_7;
				mRectIcon4.top = (int) (iconBounds.top + offset4_3 + height14 * (1- rate4));
				mRectIcon4.right = mRectIcon4.left + height14;
				mRectIcon4.bottom =iconBounds.bottom - offset5_7;
				if(rate4 > 0){
					tabIcon.setBounds(mRectIcon4);
					tabIcon.draw(canvas);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only publishes the interpolated time as animProgress and redraws; no transformation is
	 * applied to the view itself.
	 */
	private class TabSelectAnimation extends Animation {
		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Sets the duration again on initialization: 800 ms for type 2, 500 ms otherwise,
			// replacing the value set in setSelected.
			if(tabType == 2){
				this.setDuration(800);
			}else{
				this.setDuration(500);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			animProgress = interpolatedTime;
			invalidate();
		}
	}
        
	/**
	 * Reloads both icons from their stored ids, the overlay and both label colors from the current
	 * theme, and reapplies the tint outside the wood theme.
	 */
	@Override
	public void onThemeChanged(boolean refreshAll) {
		boolean isWood = ThemeManager.getInstance().getBoolean(R.bool.is_wood);
		iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconResId);
		iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconResId);
		
		loadIcons();
		
		textColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
		textColors[1] = ThemeManager.getInstance().getColor(isWood ? R.color.theme_color_tab_select : R.color.theme_color_font);
		if(!isWood)
			colorIconsWithFilter();
		invalidate();
	}
}
