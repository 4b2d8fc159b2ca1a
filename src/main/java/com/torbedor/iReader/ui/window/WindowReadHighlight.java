/*
 * Builds and places the floating menu shown over a text selection in the reader, with highlight
 * colours, underline or erase, note, copy, error report, share and an inline dictionary lookup.
 * The constructor fixes the menu height and reads the dictionary plugin state into the static
 * mInstallDictStatus. build() inflates the layout, wires every button to one click listener and
 * starts the one-time scroll guide animation. setParams() waits for the dictionary result, then
 * measures and positions the window above, below or in the middle of the selection. Results arrive
 * through DictTranslateWordListener, which fills mDictContainer and sets mDictReady. Taps are
 * reported to OnHighlightClickListener as MENU_ID_* values.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.CiBaDictPlugin;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DeviceFlags;

@SuppressLint("ViewConstructor")
public class WindowReadHighlight extends AbsWindow {
	
	/**
	 * Converted to pixels in the constructor and in setParams, so the menu is this tall before any
	 * dictionary content is added.
	 */
	private final static int MENU_HEIGHT_DP = 60; //菜单默认高度(dp)
	private final static int GUIDE_ANIM_DURATION = 1000; //右滑引导动画执行时间
	private final static int COLOR_ANIM_DURATION = 400; //颜色展开动画时间
	
	/**
	 * Initial layout rectangle for mRootView; build() applies it and setParams later replaces it
	 * with the mPop* values.
	 */
	private int mLeft, mTop, mWidth, mHeight; //x, y, w, h 主View
	/**
	 * Colour reported by the line button and shown by the selector; values outside the four known
	 * colours fall back to orange in every switch here.
	 */
	private int mPaintColor; //记录涂色颜色
	/**
	 * One of the SHOW_WINDOW_POS_* values; setParams may overwrite it, and updatePopAnimation
	 * reads it to pick the open animation.
	 */
	private int mShowPos; //内容位置：0为顶部，1为底部，2为中间
	
	private View mRootView, mContentView; //主view
	
	//颜色条
	private ImageView mPenView; //笔
	private HorizontalScrollView mIconScrollView; //滚动容器
	private View mShadowLeft, mShadowRight; //滚动阴影条
	private ImageView mColorSelector;  //颜色
	private RelativeLayout mColorLayout;
	private ImageView mColorOrange, mColorGreen, mColorBlue, mColorPurple; //color
	private TextView mLineClearView; //划线
	private RelativeLayout mDictLayout; //字典
	private View mDictPoint; //字典提示小点
	private TextView mDictText; //查字典
	private TextView mNoteView; //笔记
	private TextView mCopyView; //复制
	private TextView mErrorView; //报错
	private TextView mShareView; //分享
	
	private DictHighlightLinearLayout mHighlightLayout; 
	private TextView mBaikeView;
	private TextView mDictBaiduView;
	private TextView mDictByText;
	private View mDictByView;
	private TextView mDictTitle;
	private ScrollView mDictScroll;
	private LinearLayout mDictContainer;
	private View mDictSearchView;
	
	private OnHighlightClickListener mListener;
	private Animation mPopAnimation;
	private boolean mIsDictGuide;
	private View.OnClickListener mDictListener;
	
	/**
	 * Final window rectangle computed by setParams; mPopHeight grows by the dictionary area's
	 * height once the lookup has finished.
	 */
	private int mPopLeft, mPopTop, mPopWidth, mPopHeight;
	/**
	 * Gate for setParams' layout listener: positioning waits until this is true. It starts true
	 * only when no dictionary plugin is installed, and the translate callbacks set it once a
	 * result, empty result or error arrives.
	 */
	private boolean mDictReady;
	
	public static final int DICT_STATUS_UNINSTALL = 1;
	public static final int DICT_STATUS_UPDATE = 2;
	public static final int DICT_STATUS_INSTALLED_OLD = 3;//旧词典 已安装
	public static final int DICT_STATUS_INSTALLED = 4;//新词典 已安装
	/**
	 * Static, so each new instance overwrites the status seen by all instances; written only by
	 * initDictStatus.
	 */
	public static int mInstallDictStatus;//记录词典插件安装状态
	
	public static final int SHOW_WINDOW_POS_TOP = 0;
	public static final int SHOW_WINDOW_POS_BOTTOM = 1;
	public static final int SHOW_WINDOW_POS_MIDDLE = 2;
	
	public static final int DICT_BAIKE_FLAG = 3;
	public static final int DICT_ICIBA_FLAG = 4;
	public static final int DICT_YD_FLAG = 5;
	
	private TwoPointF mTwoPointF;
	
	/**
	 * While true, onInterceptTouchEvent and onTouchEvent swallow taps so the guide slide cannot be
	 * interrupted.
	 */
	private boolean mGuideAnimating; //引导动画时不响应
	//为true时划线按钮回调MENU_ID_COLOR_LINE
	private boolean mUnderlineMode;
	
	/**
	 * Shared by every menu button; maps the tapped view id to a MENU_ID_* value and reports it.
	 * mListener must be set through setListener before any tap, since it is called without a null
	 * check.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Default result, so the pen button and any id not matched below report MENU_ID_PAN.
			int menu = OnHighlightClickListener.MENU_ID_PAN;
			if (id == R.id.tex_read_highlight_pan) {
			} else if (id == R.id.highlight_color_selector) {
				menu = OnHighlightClickListener.MENU_ID_PAN;
				updateColorButtons();
				playColorAnimation();
				return;
			} else if (id == R.id.tex_read_highlight_orange) {
				// Each colour button stores its colour in mPaintColor first, so a later tap on the
				// line button reports the same colour.
				menu = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
				mPaintColor = -36352;
				updateColorButtons();
			} else if (id == R.id.tex_read_highlight_green) {
				menu = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
				mPaintColor = -11093194;
				updateColorButtons();
			} else if (id == R.id.tex_read_highlight_blue) {
				menu = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
				mPaintColor = -12408335;
				updateColorButtons();
			} else if (id == R.id.tex_read_highlight_purple) {
				menu = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
				mPaintColor = -6004769;
				updateColorButtons();
			} else if (id == R.id.tex_read_highlight_line_clear) {
				if (mShowRubber) {
					menu = OnHighlightClickListener.MENU_ID_RUBBER;
				} else if (mUnderlineMode) {
					menu = OnHighlightClickListener.MENU_ID_COLOR_LINE;
				} else {
					switch (mPaintColor) {
					case -36352: //橙色
						menu = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
						break;
					case -11093194: //绿色
						menu = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
						break;
					case -12408335: //蓝色
						menu = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
						break;
					case -6004769: //紫色
						menu = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
						break;
					default:
						menu = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
						break;
					}
				}
			} else if (id == R.id.tex_read_highlight_note) {
				menu = OnHighlightClickListener.MENU_ID_NOTE;
			} else if (id == R.id.tex_read_highlight_copy) {
				menu = OnHighlightClickListener.MENU_ID_COPY;
			} else if (id == R.id.tex_read_highlight_err) {
				menu = OnHighlightClickListener.MENU_ID_ERROR;
			} else if (id == R.id.tex_read_highlight_share) {
				menu = OnHighlightClickListener.MENU_ID_SHARE;
			} else if (id == R.id.tex_read_highlight_dict_layout) {
				menu = OnHighlightClickListener.MENU_ID_DICT;
			}
			mListener.onClick(menu);
		}
	};
	/**
	 * Set through setShowRubber before build(); when true the line button becomes a clear button,
	 * the pen is hidden and the colour selector is shown.
	 */
	private boolean mShowRubber;
	/**
	 * When false, build() hides the error button after the root is added.
	 */
	private boolean mShowError;
	
	/**
	 * Delegates to the eight-argument constructor, passing showError through; the dictionary state
	 * is read by initDictStatus instead.
	 */
	public WindowReadHighlight(Context context, TwoPointF twoPointF, int left, int top, int width, int hei, int showPos, boolean isInstallDict, boolean showError) {
		this(context, twoPointF, left, top, width, hei, showPos, showError);
	}
	
	/**
	 * Error button stays visible; mUnderlineMode is set after delegation, so the line button
	 * reports MENU_ID_COLOR_LINE unless rubber mode is on.
	 */
	public WindowReadHighlight(Context context, TwoPointF twoPointF, int left, int top, int width, int hei, int showPos) {
		this(context, twoPointF, left, top, width, hei, showPos, true);
		mUnderlineMode = true;
	}
	
	public WindowReadHighlight(Context context, TwoPointF twoPointF, int left, int top, int width, int hei, int showPos, boolean showError) {
		super(context);
		mTwoPointF = twoPointF;
		mShowError = showError;
		mLeft = left;
		mWidth = width;
		// Height is the fixed menu height, e.g. if 60dp converts to 180px, mHeight is 180 and the
		// initial top is the first point's y plus 90.
		mHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
		mTop = (int) (twoPointF.mPoint1.y + mHeight /2);
		mShowPos = showPos;
		// Must run at construction so build() can choose which dictionary buttons to show from
		// mInstallDictStatus.
		initDictStatus();
	}

	@Override
	public void onEnterAnimation() {
	}

	@Override
	public void onCloseAnimation() {
	}

	/**
	 * Hit test against the menu's current bounds in parent coordinates; onTouchEvent uses it
	 * during the guide animation.
	 */
	@Override
	protected boolean contains(float x, float y) {
		Rect rect = new Rect(mRootView.getLeft(), mRootView.getTop(), mRootView.getRight(), mRootView.getBottom());
		if (rect.contains((int)x, (int)y)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void build(int windowId) {
		super.build(windowId);
		// Default open animation, replaced by updatePopAnimation once the show position is known.
		mPopAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
		mPopAnimation.setDuration(300);
		disableAnimation();
		
		mRootView = inflate(getContext(), R.layout.read_highlight_menu, null);
		// Kept invisible until the setParams runnable has measured and placed it, which avoids
		// showing it at the provisional position.
		mRootView.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams frl = new RelativeLayout.LayoutParams(mWidth, mHeight);
		frl.leftMargin = mLeft;
		frl.topMargin = mTop;
		mRootView.setLayoutParams(frl);
		
		mPenView = (ImageView)mRootView.findViewById(R.id.tex_read_highlight_pan);
		mIconScrollView = (HorizontalScrollView)mRootView.findViewById(R.id.highlight_icon_scroll_layout);
		mShadowLeft = mRootView.findViewById(R.id.scroll_shadow_left);
		mShadowRight = mRootView.findViewById(R.id.scroll_shadow_right);
		mColorSelector = (ImageView) mRootView.findViewById(R.id.highlight_color_selector);
		mColorLayout = (RelativeLayout) mRootView.findViewById(R.id.color_layout);
		mColorOrange = (ImageView)mRootView.findViewById(R.id.tex_read_highlight_orange);
		mColorGreen = (ImageView)mRootView.findViewById(R.id.tex_read_highlight_green);
		mColorBlue = (ImageView)mRootView.findViewById(R.id.tex_read_highlight_blue);
		mColorPurple = (ImageView)mRootView.findViewById(R.id.tex_read_highlight_purple);
		mLineClearView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_line_clear);
		mNoteView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_note);
		mCopyView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_copy);
		mErrorView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_err);
		mShareView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_share);
		mDictLayout = (RelativeLayout)mRootView.findViewById(R.id.tex_read_highlight_dict_layout);
		mDictPoint = mRootView.findViewById(R.id.tex_read_highlight_dict_point); //点
		mDictText = (TextView)mRootView.findViewById(R.id.tex_read_highlight_dict);
		mBaikeView = (TextView)mRootView.findViewById(R.id.tex_read_highlight_baike);
		mHighlightLayout = (DictHighlightLinearLayout) mRootView.findViewById(R.id.layout_read_hight_mid);
		mDictScroll = (ScrollView)mRootView.findViewById(R.id.dict_scroll);
		mDictContainer = (LinearLayout)mRootView.findViewById(R.id.layout_dict);
		mDictTitle = (TextView)mRootView.findViewById(R.id.dict_title);
		mDictSearchView = mRootView.findViewById(R.id.dict_search_rl);
		mDictBaiduView = (TextView)mRootView.findViewById(R.id.dict_baidu);
		mDictByView = mRootView.findViewById(R.id.dict_by);
		mDictByText = (TextView)mDictByView.findViewById(R.id.dict_text);
		
		// A click listener makes the view clickable, so taps on this area are consumed here
		// instead of reaching views underneath; the same applies to mDictSearchView below.
		mDictByView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});

		Drawable drawable1 = getResources().getDrawable(R.drawable.icon_hignlight_share);
		// setCompoundDrawables draws using each drawable's bounds, so they are set to a 15dp
		// square before the icons are attached.
		int iconWidth = Util.dipToPixel(getContext(), 15);
		
		drawable1.setBounds(0, 0, iconWidth, iconWidth);
		mShareView.setCompoundDrawables(drawable1, null, null, null);
		
		Drawable drawable2 = getResources().getDrawable(R.drawable.icon_hignlight_idea);
		drawable2.setBounds(0, 0, iconWidth, iconWidth);
		mNoteView.setCompoundDrawables(drawable2, null, null, null);
		
		mHighlightLayout.setTwoPointF(mTwoPointF);
		mDictSearchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mDictBaiduView.setText(R.string.high_line_dict_baidu);
		// Tags let the shared mDictListener tell the two dictionary buttons apart by DICT_YD_FLAG
		// and DICT_BAIKE_FLAG.
		mDictBaiduView.setTag(Integer.valueOf(DICT_YD_FLAG));
		mBaikeView.setTag(Integer.valueOf(DICT_BAIKE_FLAG));
		// mDictListener must be set with setDictListener before build(), or these two buttons get
		// no handler.
		if (mDictListener != null) {
			mDictBaiduView.setOnClickListener(mDictListener);
			mBaikeView.setOnClickListener(mDictListener);
		}
		if(!mShowRubber) {
			mLineClearView.setText(APP.getString(R.string.read_line));
		}
		
		
		
		// Rubber mode turns the line button into a clear button and removes the pen.
		if(mShowRubber ) {
            mLineClearView.setText(APP.getString(R.string.read_clear));
            mPenView.setVisibility(View.GONE);
        } else {
            mLineClearView.setText(APP.getString(R.string.read_line));
		}
		
		// Installed new plugin: the dictionary entry and its dot are hidden and only the secondary
		// dictionary button shows. Old plugin or update pending: the entry, dot and secondary
		// button all show. Not installed: the entry shows without the dot or secondary button.
		if (mInstallDictStatus == DICT_STATUS_INSTALLED) {
			TaskMgr.getInstance().addFeatureTask(1);
			mDictLayout.setVisibility(View.GONE);
			mDictText.setVisibility(View.GONE);
			
			mDictPoint.setVisibility(View.GONE);
			mDictBaiduView.setVisibility(View.VISIBLE);
		} else {
			if(mInstallDictStatus == DICT_STATUS_INSTALLED_OLD || mInstallDictStatus == DICT_STATUS_UPDATE) {
				mDictLayout.setVisibility(View.VISIBLE);
				mDictText.setVisibility(View.VISIBLE);
				
				mDictPoint.setVisibility(View.VISIBLE);
				mDictBaiduView.setVisibility(View.VISIBLE);
			} else {
				mDictLayout.setVisibility(View.VISIBLE);
				mDictText.setVisibility(View.VISIBLE);
				
				mDictPoint.setVisibility(View.GONE);
				mDictBaiduView.setVisibility(View.GONE);
			}
		}
		
		// 滚动条
		updateScrollShadow();
		//颜色选择
		updateColorSelector();
		
		// 弹动画
		updatePopAnimation();
		
		
		
		
		mPenView.setOnClickListener(mClickListener);
		mColorSelector.setOnClickListener(mClickListener);
		mColorOrange.setOnClickListener(mClickListener);
		mColorGreen.setOnClickListener(mClickListener);
		mColorBlue.setOnClickListener(mClickListener);
		mColorPurple.setOnClickListener(mClickListener);
		mLineClearView.setOnClickListener(mClickListener);
		mDictLayout.setOnClickListener(mClickListener);
		mNoteView.setOnClickListener(mClickListener);
		mCopyView.setOnClickListener(mClickListener);
		mErrorView.setOnClickListener(mClickListener);
		mShareView.setOnClickListener(mClickListener);
		
		// The error button is hidden after addRoot, so it is still part of the inflated tree that
		// the colour animation translates.
		addRoot(mRootView);
		if(!mShowError){
			mErrorView.setVisibility(View.GONE);
		}
		playGuideAnimation();
	}
	
	/**
	 * Passing false stores the "guideDict" flag as true; passing true only sets the field.
	 */
	public void setDictGuide(boolean isDictGuide) {
		if (!isDictGuide) {
			SPHelperTemp.getInstance().setBoolean("guideDict", true);
		}
		mIsDictGuide = isDictGuide;
	}
	
	public void setDictListener(View.OnClickListener mDictBaiduListener) {
		mDictListener = mDictBaiduListener;
	}
	
	/**
	 * Needs build() first because it uses mDictContainer. It sets a provisional top and then waits
	 * in a global layout listener until mDictReady is true before measuring the dictionary area
	 * and choosing the final placement.
	 */
	public void setParams(int left, int top, int width, int height, TwoPointF twoPointF, int screenWidth, int screenHeight, int showPos, int handH, int limit) {
		mDictReady = mInstallDictStatus == DICT_STATUS_UNINSTALL;
		mPopLeft = left; mPopWidth = width; mPopHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
		float py = twoPointF.mPoint1.y + mHeight /2; //默认弹框中间位置
		// Falls back to vertical centring when the selection point is off screen, e.g.
		// screenHeight 1920 and a 180px menu give a top of 870.
		if (py < 0.00f || py > screenHeight) {
			py = (screenHeight - mPopHeight) >> 1;
		}
		mPopTop = (int)py;
		mShowPos = showPos;
		
		
		final ViewTreeObserver vto = mDictContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mDictReady) {
					// Removed at once so the placement runs only once; posting defers measuring
					// until the current layout pass has finished and the heights are final.
					vto.removeGlobalOnLayoutListener(this);
					IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							int maxHeight = Util.dipToPixel(getContext(), 140);
							// Caps the dictionary area at 140dp with a fixed-height ScrollView;
							// otherwise the window grows by the content height, plus the search
							// row and source row when the scroll area is visible.
							if (mDictContainer.getHeight() > maxHeight) {
								LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(mPopWidth, maxHeight);
								flp.height = maxHeight;
								mDictScroll.setLayoutParams(flp);
								mDictScroll.invalidate();
								mPopHeight = mPopHeight + maxHeight + mDictSearchView.getHeight() + mDictByView.getHeight();
							} else {
								int diff = 0;
								if (mDictScroll.getVisibility() == View.VISIBLE) {
									diff = mDictContainer.getHeight() + mDictSearchView.getHeight() + mDictByView.getHeight();
								}
								mPopHeight+= diff;
							}
							mPopWidth = mPopWidth>(screenWidth)?(screenWidth-limit):mPopWidth;
							// Above if the room over the selection exceeds limit + handH. For
							// example, first point y 800 with a 300px window gives 500; with limit
							// 30 and handH 40 that is more than 70, so the top becomes 460 and the
							// position is top.
							float by = twoPointF.mPoint1.y - mPopHeight;
							if(by > (limit + handH)){ //弹框放在上部
								mPopTop = (int) (by - handH);
								mShowPos = 0;
							}else{
								// Below if the second point's y plus the window height still ends
								// above screenHeight - limit - handH; otherwise centred vertically
								// with position middle.
								float ey = screenHeight - limit - handH;
								float ey2 = (twoPointF.mPoint2.y + mPopHeight);
								if( (ey) > ey2){ //当右瞟点在屏幕内,弹框放在下部
									mPopTop = (int) (ey2 - mPopHeight + handH);
									mShowPos = 1;
								}else{
									mPopTop = (screenHeight - mPopHeight)/2;
									mShowPos = 2;
								}
							}
							// A non-positive top is pushed down to 10dp, or to the device's top
							// inset when that is enabled and larger.
							if(mPopTop <= 0 ){
								int i = Util.dipToPixel2(getContext(), 10);
								mPopTop = DeviceFlags.isTopInsetEnabled() ? Math.max(i, DeviceFlags.topInset) : i;
							}
							// Centres the window on the midpoint of the two selection x values,
							// then clamps it to 5dp plus the horizontal inset from each edge; for
							// example points at 100 and 300 with width 600 give -100, which is
							// raised to the minimum.
							float startX = twoPointF.mPoint1.x + (twoPointF.mPoint2.x - twoPointF.mPoint1.x) / 2;
							mPopLeft = (int) (startX - mPopWidth / 2);
							int min = Util.dipToPixel(getContext(), 5) +  DeviceFlags.getHorizontalInsets()[0];
							int max = (screenWidth - mPopWidth - Util.dipToPixel(getContext(), 5) -  DeviceFlags.getHorizontalInsets()[0]);
							if (mPopLeft < min) {
								mPopLeft = min;
							}else if (mPopLeft > max) {
								mPopLeft = max;
							}
							mHighlightLayout.setParamsLeft(mPopLeft);
							// Called again because mShowPos may have changed above, which changes
							// both the arrow position and the open animation.
							updatePopAnimation();
							RelativeLayout.LayoutParams flp2 = new RelativeLayout.LayoutParams(mPopWidth, mPopHeight);
							flp2.leftMargin = mPopLeft;
							flp2.topMargin = mPopTop;
							if (mRootView != null) {
								mRootView.setLayoutParams(flp2);
								mRootView.setVisibility(View.VISIBLE);
								mRootView.startAnimation(mPopAnimation);
							}
						}
					}, 0);
				}
			}
		});
	}
	
	/**
	 * Uses the new dictionary plugin if it is installed; otherwise passes null so the built-in
	 * DictWrapper lookup is used.
	 */
	public void setDictText(String searchWord) {
		DictPlugin dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
		if(dictPlugin != null && dictPlugin.isInstall(0.0f, false)) {
			PluginRely.IDict dict = dictPlugin.getDict();
			setDictText(searchWord,dict);
		}else{
			setDictText(searchWord,null);
		}
	}

	/**
	 * A null dict selects the default source label, the default secondary button text and
	 * DictWrapper; with a dict, its own supportBy text and translateWord are used. The ciBa flag
	 * later decides whether example sentences are appended.
	 */
	public void setDictText(String searchWord, PluginRely.IDict dict) {
		String bs = null;
		if(dict == null){
			bs = PluginRely.getAppContext().getString(R.string.high_line_dict_by);
		}else{
			bs = dict.translateSupportBy();
		}
		mDictBaiduView.setText(dict == null?R.string.high_line_dict_baidu:R.string.yd_more_translate);
		
		DictTranslateWordListener listener = new DictTranslateWordListener(searchWord);
		listener.setIsCiBa(dict == null);
		listener.setSupportBy(bs);
		if(dict == null)
		DictWrapper.translateWord(searchWord, listener);
		else dict.translateWord(searchWord, listener);
	}
	
	public void setListener(OnHighlightClickListener listener) {
		mListener = listener;
	}
	
	public void setShowRubber(boolean showRubber) {
		mShowRubber = showRubber;
	}
	
	public void setPaintColor(int color) {
		mPaintColor = color;
	}
	
	/**
	 * Top placement opens with the bottom-anchored animation and bottom placement with the
	 * top-anchored one; middle keeps whatever animation is already loaded.
	 */
	private void updatePopAnimation() {
		
		mHighlightLayout.setPosition(mShowPos);
		
		switch (mShowPos) {
		case SHOW_WINDOW_POS_TOP:
			mPopAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
			mPopAnimation.setDuration(300);
			break;
		case SHOW_WINDOW_POS_BOTTOM:
			mPopAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
			mPopAnimation.setDuration(300);
			break;
		case SHOW_WINDOW_POS_MIDDLE:
			break;
		default:
			break;
		}
	}
	
	/**
	 * The selector appears only in rubber mode, showing the swatch for the current colour.
	 */
	private void updateColorSelector() {
		if (mShowRubber) {
			mColorSelector.setVisibility(View.VISIBLE);
			switch (mPaintColor) {
			case -36352: //橙色
				mColorSelector.setImageResource(R.drawable.highlight_color_orange);
				break;
			case -11093194: //绿色
				mColorSelector.setImageResource(R.drawable.highlight_color_green);
				break;
			case -12408335: //蓝色
				mColorSelector.setImageResource(R.drawable.highlight_color_blue);
				break;
			case -6004769: //紫色
				mColorSelector.setImageResource(R.drawable.highlight_color_purple);
				break;
			default:
				mColorSelector.setImageResource(R.drawable.highlight_color_orange);
				break;
			}
		} else {
			mColorSelector.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets all four swatches to the blank background, then marks the current colour; an unknown
	 * colour marks orange.
	 */
	private void updateColorButtons() {
		mColorOrange.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
		mColorGreen.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
		mColorBlue.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
		mColorPurple.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
		switch (mPaintColor) {
		case -36352: //橙色
			mColorOrange.setBackgroundResource(R.drawable.img_color_white);
			break;
		case -11093194: //绿色
			mColorGreen.setBackgroundResource(R.drawable.img_color_white);
			break;
		case -12408335: //蓝色
			mColorBlue.setBackgroundResource(R.drawable.img_color_white);
			break;
		case -6004769: //紫色
			mColorPurple.setBackgroundResource(R.drawable.img_color_white);
			break;
		default:
			mColorOrange.setBackgroundResource(R.drawable.img_color_white);
			break;
		}
	}
	
	/**
	 * Hides the selector and expands the four swatches. The other buttons slide in from four slot
	 * widths to the left over COLOR_ANIM_DURATION, while the swatches are started in turn from the
	 * line button's update callback.
	 */
	private void playColorAnimation() {
		mColorSelector.setVisibility(View.GONE);
		
		mColorLayout.setVisibility(View.VISIBLE);
		mColorOrange.setVisibility(View.VISIBLE);
		mColorGreen.setVisibility(View.INVISIBLE);
		mColorBlue.setVisibility(View.INVISIBLE);
		mColorPurple.setVisibility(View.INVISIBLE);
		
		updateScrollShadow();
		
		Interpolator interpolator = new DecelerateInterpolator();
		// One slot is a swatch diameter plus its left margin; the swatches slide by one slot, the
		// buttons by four.
		float totalWidth = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter)
				+ APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left);
		// One flag per swatch, so each swatch animation starts only once even though the update
		// callback fires every frame.
		final boolean[] hasExecColor = {false, false, false, false};
		final ObjectAnimator animatorColorOrange = ObjectAnimator.ofFloat(mColorOrange, "alpha", 0f, 1f);
		animatorColorOrange.setInterpolator(interpolator);
		animatorColorOrange.setDuration(100);
		final ObjectAnimator animatorColorGreen = ObjectAnimator.ofFloat(mColorGreen, "translationX", -totalWidth, 0);
		animatorColorGreen.setInterpolator(interpolator);
		animatorColorGreen.setDuration(100);
		final ObjectAnimator animatorColorBlue = ObjectAnimator.ofFloat(mColorBlue, "translationX", -totalWidth, 0);
		animatorColorBlue.setInterpolator(interpolator);
		animatorColorBlue.setDuration(100);
		final ObjectAnimator animatorColorPurple = ObjectAnimator.ofFloat(mColorPurple, "translationX", -totalWidth, 0);
		animatorColorPurple.setInterpolator(interpolator);
		animatorColorPurple.setDuration(100);
		
		ObjectAnimator animatorCtr = ObjectAnimator.ofFloat(mLineClearView, "translationX", -4 * totalWidth, 0f);
		ObjectAnimator animatorCopy = ObjectAnimator.ofFloat(mCopyView, "translationX", -4 * totalWidth, 0f);
		ObjectAnimator animatorError = ObjectAnimator.ofFloat(mErrorView, "translationX", -4 * totalWidth, 0f);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(COLOR_ANIM_DURATION);
		animatorSet.setInterpolator(interpolator);
		AnimatorSet.Builder builder = animatorSet.play(animatorCtr).with(animatorCopy);
		
		if(mDictLayout.getVisibility() == View.VISIBLE){
			ObjectAnimator animatorDict = ObjectAnimator.ofFloat(mDictLayout, "translationX", -4 * totalWidth, 0f);
			builder.with(animatorDict);
		}
		if(mBaikeView.getVisibility() == View.VISIBLE){
			ObjectAnimator animatorBaike = ObjectAnimator.ofFloat(mBaikeView, "translationX", -4 * totalWidth,0);
			builder.with(animatorBaike);
		}
		
		builder.with(animatorError);
		
		animatorCtr.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float animValue = valueAnimator.getAnimatedFraction();
				// else-if chain starts at most one swatch per frame: orange on the first frame,
				// then green, blue and purple once the fraction passes 0.25, 0.5 and 0.75.
				if (!hasExecColor[0]) {
					hasExecColor[0] = true;
					animatorColorOrange.start();
					mColorOrange.setVisibility(View.VISIBLE);
				} else if (!hasExecColor[1] && animValue > 0.25) {
					hasExecColor[1] = true;
					animatorColorGreen.start();
					mColorGreen.setVisibility(View.VISIBLE);
				} else if (!hasExecColor[2] && animValue > 0.5) {
					hasExecColor[2] = true;
					animatorColorBlue.start();
					mColorBlue.setVisibility(View.VISIBLE);
				} else if (!hasExecColor[3] && animValue > 0.75) {
					hasExecColor[3] = true;
					animatorColorPurple.start();
					mColorPurple.setVisibility(View.VISIBLE);
				}
			}
		});
		animatorSet.start();
	}
	
	/**
	 * Runs only until the "guideHighlight" flag is stored. It is posted so that widths are
	 * measured, then it slides the button row left by its overflow and back, e.g. a 900px row in a
	 * 600px scroll view moves 300px over one second.
	 */
	private void playGuideAnimation() {
		mGuideAnimating = false;
			boolean hasShowGuide = SPHelperTemp.getInstance().getBoolean("guideHighlight", false);
			if (!hasShowGuide) {
				mLineClearView.post(new Runnable() {
					@Override
					public void run() {
						LinearLayout layout = (LinearLayout) mLineClearView.getParent();
						HorizontalScrollView scrollView = (HorizontalScrollView) layout.getParent();
						float countMove = layout.getWidth() - scrollView.getWidth();
						if (countMove > 0) {
							Animator animator = ObjectAnimator.ofFloat(layout, "translationX", 0f, -countMove, 0f);
							animator.setDuration(GUIDE_ANIM_DURATION);
							animator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									mGuideAnimating = false;
									// Stored in the end callback, so the guide repeats on later
									// menus if it never finishes.
									SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
								}
							});
							animator.start();
							// Set after start so touches are blocked for the length of the slide;
							// the end listener clears it.
							mGuideAnimating = true;
						}
					}
				});
			}
	}
	/**
	 * The touch listener returns false so the scroll view still scrolls; it only hides the left
	 * shadow when scrollX is below 1. The posted check shows the right shadow when more content
	 * lies to the right and removes both shadows otherwise. It is called again whenever the row's
	 * width changes.
	 */
	private void updateScrollShadow() {
		mIconScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						if (v.getScrollX() < 1) {
							mShadowLeft.setVisibility(View.INVISIBLE);
						} else {
							mShadowLeft.setVisibility(View.VISIBLE);
						}
						break;
				}
				return false;
			}
		});
		mLineClearView.post(new Runnable() {
			@Override
			public void run() {
				if (mIconScrollView.canScrollHorizontally(1)) {
					mShadowLeft.setVisibility(View.INVISIBLE);
					mShadowRight.setVisibility(View.VISIBLE);
				} else {
					mShadowLeft.setVisibility(View.GONE);
					mShadowRight.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Receives a lookup result for one word and renders it into mDictContainer, then sets
	 * mDictReady so the setParams listener can place the window. supportBy and ciBa must be set
	 * before the translate call.
	 */
	public class DictTranslateWordListener implements TranslateWordListener {
		private String searchWord;
		private String supportBy;
		private boolean ciBa;
		
		public DictTranslateWordListener(String searchWord) {
			this.searchWord = searchWord;
		}
		
		public void setSupportBy(String by) {
			this.supportBy = by;
		}
		
		public void setIsCiBa(boolean ciBa){
			this.ciBa = ciBa;
		}
		
		@Override
		public void TranslateOk(DictParaphrasisInfo info) {
			// An empty result still sets ready and requests a layout, which fires the global
			// layout listener so the menu appears without a dictionary area.
			if (info == null) {
				mDictReady = true;
				mDictLayout.requestLayout();
			} else {
			    BEvent.event("auto_exp", 1);
				boolean isEnglish = false;
				if (info.mCCInfos != null) { // 词霸
					for (int i = 0; i < info.mCCInfos.length; i++) {
						DictParaphrasisInfo.CCMeanInfo mCCInfo = info.mCCInfos[i];
						if (mCCInfo != null) {
							addCcMeaning(mCCInfo);
						}
					}
				}else if(info.mCCInfo != null && info.mCCInfo.mSpells != null){
					addCcMeaning(info.mCCInfo);
				}
				// 有道
				if (info.mYbsInfos != null) {
					// A one-pixel tiled divider separates the single-entry CC block from the
					// entries that follow.
					if (info.mCCInfo != null && info.mCCInfo.mSpells != null) {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.dict_h_line);
						BitmapDrawable drawable = new BitmapDrawable(bm);
						drawable.setTileModeX(Shader.TileMode.REPEAT);
						drawable.setDither(true);
						LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
						lineParams.topMargin = Util.dipToPixel(getContext(), 5);
						lineParams.bottomMargin = Util.dipToPixel(getContext(), 5);
						lineParams.leftMargin = Util.dipToPixel(getContext(), 12);
						lineParams.rightMargin = Util.dipToPixel(getContext(), 12);
						View lineView = new View(getContext());
						lineView.setBackgroundDrawable(drawable);
						lineView.setLayoutParams(lineParams);
						mDictContainer.addView(lineView, lineParams);
					}
					
					// Any English character in the search word switches each entry's language icon
					// to the English one.
					int chLen = StringUtil.getEnglishCharCount(searchWord);
					if(chLen > 0 ){
						isEnglish = true;
					}
					
					for (DictParaphrasisInfo.DictYbsInfo mDictYbsInfo : info.mYbsInfos) {
						View bottomView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
						TextView mDictPron = (TextView) bottomView.findViewById(R.id.dict_pron);
						String pron = "";
						String content = "";
						
						// The pronunciation line joins the fields shown, e.g. mDjFy "a" and mKkFy
						// "b" give "UK：[a] US：[b]"; inflection forms go on a new line only when at
						// least one is present.
						if (!TextUtils.isEmpty(mDictYbsInfo.mDjFy)) {
							pron = pron + "UK：[" + mDictYbsInfo.mDjFy + "] ";
						}
						if (!TextUtils.isEmpty(mDictYbsInfo.mKkFy)) {
							pron = pron +  "US：[" + mDictYbsInfo.mKkFy + "]";
						}
						
						if (!TextUtils.isEmpty(mDictYbsInfo.mCoFy)) {
							pron = pron +  "[" + mDictYbsInfo.mCoFy + "]";
						}
						
						if (info.mBxInfo != null) {
							if (!TextUtils.isEmpty(info.mBxInfo.mPast)
									|| !TextUtils.isEmpty(info.mBxInfo.mIng)
									|| !TextUtils.isEmpty(info.mBxInfo.mDone)
									|| !TextUtils.isEmpty(info.mBxInfo.mThird)
									|| !TextUtils.isEmpty(info.mBxInfo.mPl)) {
								pron = pron +  "\n";
							}
							
							if (!TextUtils.isEmpty(info.mBxInfo.mPast)) {
								pron = pron + "过去式：" + info.mBxInfo.mPast;
							}
							if (!TextUtils.isEmpty(info.mBxInfo.mIng)) {
								pron =pron +  "进行时：" + info.mBxInfo.mIng;
							}
							if (!TextUtils.isEmpty(info.mBxInfo.mDone)) {
								pron =pron +  "过去分词：" + info.mBxInfo.mDone;
							}
							if (!TextUtils.isEmpty(info.mBxInfo.mThird)) {
								pron = pron +"第三人称：" + info.mBxInfo.mThird;
							}
							if (!TextUtils.isEmpty(info.mBxInfo.mPl)) {
								pron = pron +"复数：" + info.mBxInfo.mPl;
							}
						}
						mDictPron.setText(pron);
						if(TextUtils.isEmpty(pron)){
							mDictPron.setVisibility(View.GONE);
						}
						// Blocks are separated by line breaks with their meanings joined by "；".
						// For example, "n." with meanings x and y followed by "v." with z gives
						// "n.\nx；y\nv.\nz". Each block's mJxs must be non-null here.
						if (mDictYbsInfo.mCxsInfo != null) {
							for (int i = 0; i < mDictYbsInfo.mCxsInfo.length; i++) {
								DictParaphrasisInfo.DictCxsInfo mDictCxsInfo = mDictYbsInfo.mCxsInfo[i];
								if (i != 0) {
									content = content + "\n";
								}
								if (!TextUtils.isEmpty(mDictCxsInfo.mCx)) {
									content = content + mDictCxsInfo.mCx + "\n";
								}
								for (int j = 0; j < mDictCxsInfo.mJxs.length; j ++) {
									content = content + mDictCxsInfo.mJxs[j];
									if (j < mDictCxsInfo.mJxs.length - 1) {
										content = content + "；";
									}
								}
							}
							TextView mDictContent = (TextView) bottomView.findViewById(R.id.dict_content);
							mDictContent.setText(content);
						}
						if(isEnglish){
							ImageView langImg = (ImageView) bottomView.findViewById(R.id.dict_lang);
							if(langImg != null){
								langImg.setImageResource(R.drawable.icon_dict_en);
							}
						}
						// An entry is added only when it has pronunciation or content.
						if (!TextUtils.isEmpty(pron) || !TextUtils.isEmpty(content)) {
							mDictContainer.addView(bottomView);
						}
					}
				}
				updateDictViews();
				// Set after the views are added; the addView calls have already requested a
				// layout, which lets the global layout listener run.
				mDictReady=true;
			}
		}
		
		/**
		 * Shows the title, scroll area and source line; the second dictionary button is hidden
		 * when the secondary button's text contains the literal checked below. The shadows are
		 * then recomputed because the row width changed.
		 */
		private void updateDictViews() {
			if (mDictTitle != null) {
				mDictTitle.setText(searchWord);
			}
			if (mDictScroll != null) {
				mDictScroll.setVisibility(View.VISIBLE);
				mDictByView.setVisibility(View.VISIBLE);
				mDictByText.setText(supportBy);
				if(mDictTitle != null){
					mDictTitle.setVisibility(View.VISIBLE);
					
					if(mBaikeView != null){
						if(mDictBaiduView.getText().toString().contains("百科"))
							mBaikeView.setVisibility(View.GONE);
						else
							mBaikeView.setVisibility(View.VISIBLE);
						updateScrollShadow();
					}
				}
			}
			
		}
		
		@Override
		public void TranslateOk(View view) {
			if (view == null) {
				mDictReady=true;
				mDictLayout.requestLayout();
			} else {
			    BEvent.event("auto_exp", 1);
				mDictContainer.addView(view);
				updateDictViews();
				mDictReady=true;
			}
		}
		
		/**
		 * Adds one item per spell: the pronunciation "[spell] ", meanings on separate lines and,
		 * when ciBa is false, the matching mWords entry labelled as an example, so mWords must be
		 * at least as long as mMeans. Phrase, antonym, synonym, usage and sentences follow, each
		 * on its own labelled line. An item is always added even when its content is empty, with
		 * the content view hidden.
		 */
		private void addCcMeaning(DictParaphrasisInfo.CCMeanInfo mCCInfo){
			if(mCCInfo.mSpells != null){
				for(int j = 0;j<mCCInfo.mSpells.length;j++){
					DictParaphrasisInfo.CCSpell info= mCCInfo.mSpells[j];
					
					String contentTop = "";
					View topView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
					TextView mDictPronTop = (TextView) topView.findViewById(R.id.dict_pron);
					if(mCCInfo == null || TextUtils.isEmpty(info.mSpell)){
						mDictPronTop.setVisibility(View.GONE);
					}else{
						mDictPronTop.setText("[" + info.mSpell + "] ");
					}
					
					if(info.mMeans != null && info .mMeans.length > 0){
						for(int i=0;i<info.mMeans.length;i++){
							String t = info.mMeans[i];
							if(!TextUtils.isEmpty(t)){
								if(i != 0){
									contentTop = contentTop + "\n";
								}
								contentTop = contentTop + t;
								if(!ciBa){
									String s = info.mWords[i];
									if(!TextUtils.isEmpty(s)){
										contentTop = contentTop + "\n";
										contentTop = contentTop + "例句：";
										contentTop = contentTop + s;
									}
								}
							}
						}
					}
					
					if(!TextUtils.isEmpty(info.mPhrase)){
						contentTop = contentTop + "\n";
						contentTop = contentTop + "出自：";
						contentTop = contentTop + info.mPhrase;
					}
					
					if(!TextUtils.isEmpty(info.mAntonym)){
						contentTop = contentTop + "\n";
						contentTop = contentTop + "反义词：";
						contentTop = contentTop + info.mAntonym;
					}
					
					if(!TextUtils.isEmpty(info.mSynonym)){
						contentTop = contentTop + "\n";
						contentTop = contentTop + "同义词：";
						contentTop = contentTop + info.mSynonym;
					}
					
					if(!TextUtils.isEmpty(info.mUsage)){
						contentTop = contentTop + "\n";
						contentTop = contentTop + "用法：";
						contentTop = contentTop + info.mUsage;
					}
					
					if(!TextUtils.isEmpty(info.mSentences)){
						contentTop = contentTop + "\n";
						contentTop = contentTop + "例句：";
						contentTop = contentTop + info.mSentences;
					}
					
					TextView mDictContentTop = (TextView) topView.findViewById(R.id.dict_content);
					if(TextUtils.isEmpty(contentTop)){
						mDictContentTop.setVisibility(View.GONE);
					}else{
						mDictContentTop.setText(contentTop);
					}
					mDictContainer.addView(topView);
				}
			}
		}
		
		@Override
		public void TranslateError() {
			mDictReady = true;
			mDictLayout.requestLayout();
			BEvent.event("auto_exp", 0);
		}
	}
	
	public void hideError(){
		if(mErrorView!=null){
			mErrorView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the window-relative [x, y] of the dictionary search row from getLocationInWindow.
	 */
	public int[] getNoteLocationOnScreen() {
		int[] tmpEndPos = new int[2];
		mDictSearchView.getLocationInWindow(tmpEndPos);
		return tmpEndPos;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During the guide animation, touches inside the menu are consumed; touches outside still
		// reach the base window.
		if(mGuideAnimating){
			if (contains(event.getX(), event.getY())) {
				return true;
			} else {
				return super.onTouchEvent(event);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event during the guide keeps the buttons from receiving taps until
		// the slide ends.
		if(mGuideAnimating){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * Starts as uninstalled. The new plugin counts as installed only with its plugin.meta present,
	 * and becomes UPDATE when the stored version is below the newest, a download task exists and
	 * the plugin reports needUpdate. Otherwise an installed old plugin gives INSTALLED_OLD if the
	 * stored new-plugin version is below the newest, or INSTALLED if not. mDictReady is true only
	 * when nothing is installed, since no lookup result will arrive to release it.
	 */
	private void initDictStatus(){
		mInstallDictStatus = DICT_STATUS_UNINSTALL;
		// 新词典
		DictPlugin dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
		if (dictPlugin != null && dictPlugin.isInstall(0.0f, false) && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
			mInstallDictStatus = DICT_STATUS_INSTALLED;
			float dictVer = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0.0f);
			double newest = PluginUtil.getPluginNewestVersion("plugin_dict2");
			if (dictVer < newest) {
				String downloadUrl = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
				FileDownload mFileDownload = FileDownloadManager.getInstance().getTask(downloadUrl);
				if (mFileDownload != null) {
					if (dictPlugin.needUpdate(newest)) {
						mInstallDictStatus = DICT_STATUS_UPDATE;
					}
				}
			}
		}
		if (mInstallDictStatus == DICT_STATUS_UNINSTALL) {
			// 旧词典
			CiBaDictPlugin cbDict =(CiBaDictPlugin) PluginFactory.createPlugin("plugin_dict");
			if (cbDict != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta")
					&& cbDict.isInstall(0.0f, false)) {
				float dictVer = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0.0f);
				double newest = PluginUtil.getPluginNewestVersion("plugin_dict2");
				if (dictVer < newest) {
					mInstallDictStatus = DICT_STATUS_INSTALLED_OLD;
				} else {
					mInstallDictStatus = DICT_STATUS_INSTALLED;
				}
			}
		}

		if(DICT_STATUS_UNINSTALL == mInstallDictStatus){
			mDictReady = true;
		}else{
			mDictReady = false;
		}
	}
	
	/**
	 * Receives one MENU_ID_* value per tap; the colour ids are sent both by the swatches and by
	 * the line button when it is in colour mode.
	 */
	public interface OnHighlightClickListener {
		public static final int MENU_ID_PAN = 0;
		public static final int MENU_ID_COLOR_ORGANGE = 1;
		public static final int MENU_ID_COLOR_GREEN = 2;
		public static final int MENU_ID_COLOR_BLUE = 3;
		public static final int MENU_ID_COLOR_PURPLE = 4;
		public static final int MENU_ID_RUBBER = 5;
		public static final int MENU_ID_NOTE = 6;
		public static final int MENU_ID_COPY = 7;
		public static final int MENU_ID_ERROR = 8;
		public static final int MENU_ID_SHARE = 9;
		public static final int MENU_ID_DICT = 10;
		public static final int MENU_ID_COLOR_LINE = 11;

		void onClick(int menu);
	}
	
}
