/*
 * Shows a book's image group over the reading page in one of two modes. In TYPE_SIMPLE it is a
 * small ViewPager laid exactly over the thumbnail's rectangle; in TYPE_PINCH it is a full-screen
 * pager of PinchImageView pages with a title and caption bar. show() fetches the group from the
 * JNI core, inflates the layout, attaches the inner adapter and adds the layout to the activity.
 * reset() detaches the layout and clears the opened flag, and it must run before show() can open
 * the same group again. The adapter decodes each page from the core's resource stream, sampled
 * down and cached under the path plus the sample size, and page changes feed the index back to the
 * core.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 图组管理类
 * 
 */
public class GalleryManager implements View.OnClickListener {

	/**
	 * 最简单的用ViewPager在小图位置显示
	 */
	public static final int TYPE_SIMPLE = 1;
	/**
	 * 支持双指缩放
	 */
	public static final int TYPE_PINCH = 2;

	/**
	 * Taken from show()'s last argument and handed only to the first PinchImageView built after a
	 * show().
	 */
	private boolean needAnimationOnShow = true;

	/**
	 * 是否有开启动画效果
	 */
	private boolean hasOpenAnim = true;

	private long lastActionTime = 0;

	/**
	 * 是否显示
	 */
	private boolean opened;

	/**
	 * Hosts the gallery layout through addContentView and serves as the context for every page
	 * view.
	 */
	private Activity_BookBrowser_TXT activity;
	/**
	 * 图组信息
	 */
	private JNIGalleryImageInfo galleryInfo;
	/**
	 * 当前图组ID
	 */
	private int galleryId;
	/**
	 * 要显示的图片的小图位置
	 */
	private Rect originRect;

	/**
	 * 图片放大到中心时的背景九宫格
	 */
	private Bitmap frameBackground;

	/**
	 * 显示类型
	 */
	private int displayType = GalleryManager.TYPE_SIMPLE;

	/**
	 * 布局
	 */
	private GalleryRelativeLayout galleryLayout;
	/**
	 * ViewPager
	 */
	private ViewPager viewPager;

	/**
	 * Zero-based index of the page on screen; set by show() and onPageSelected, and read by the
	 * bottom bar, the key handlers and the index sent back to the core.
	 */
	private int currentIndex = 0;
	/**
	 * 总图数
	 */
	private int imageCount;

	/**
	 * Supplies the group info and image streams, and receives the selected index once a swipe
	 * settles.
	 */
	private core jniCore;

	/**
	 * 底部的标题和图注布局
	 */
	private View bottomLayout;
	/**
	 * These bottom-bar views are looked up only by initBottomViews in TYPE_PINCH mode;
	 * refreshBottomBar guards on bottomLayout before touching them.
	 */
	private TextView bottomTitle;
	private TextView bottomContent;
	private TextView bottomIndex;
	private TextView bottomCount;
	private ScrollView bottomScrollView;

	/**
	 * Only stores the host and the core; nothing is shown until show().
	 */
	public GalleryManager(Activity_BookBrowser_TXT mActivity, core mCore) {
		activity = mActivity;
		jniCore = mCore;
	}

	/**
	 * 显示图集
	 * 
	 * @param mRect
	 *            小图位置
	 * @param mType
	 *            显示类型
	 * @param index
	 *            当前图片索引
	 * @param id
	 *            图组ID
	 */
	@SuppressLint("RtlHardcoded")
	public void show(Rect mRect, int mType, int index, int id, boolean isNeedAnimationOnShow) {
		// A different group id closes whatever is open first, so the opened check below only
		// blocks reopening the same group.
		if (galleryId != id) {
			reset();
		}
		// 已显示则不重复打开
		if (opened) {
			return;
		}
		// 获取信息
		galleryInfo = jniCore.getCurGalleryInfo(id);
		// A null info returns before any state changes, leaving the manager closed and nothing
		// attached.
		if (galleryInfo == null) {
			return;
		}
		// 赋值
		needAnimationOnShow = isNeedAnimationOnShow;
		currentIndex = index;
		displayType = mType;
		galleryId = id;
		originRect = mRect;
		opened = true;
		// A fresh layout and pager are inflated on each show; reset() drops the previous ones.
		galleryLayout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
		viewPager = (ViewPager) galleryLayout.findViewById(R.id.gallery_viewpager);
		List<String> mImagePaths = galleryInfo.getGalleryImages();
		imageCount = mImagePaths.size();
		// Must follow the displayType and galleryInfo assignments, because initBottomViews returns
		// early outside TYPE_PINCH and refreshBottomBar reads galleryInfo.
		initBottomViews(galleryLayout);

		// 简单模式显示页码和黑色背景
		if (displayType == TYPE_SIMPLE) {
			// Keeps two pages alive on each side; the layout draws its own index pill, so the
			// zero-based index is passed as one-based.
			viewPager.setOffscreenPageLimit(2);
			galleryLayout.setShowIndex(true);
			galleryLayout.setIndex(index + 1, imageCount);
			galleryLayout.setBackgroundColor(Color.BLACK);
		} else {
			// 获取背景图
			frameBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
		}

		GalleryPagerAdaper mGalleryPagerAdaper = new GalleryPagerAdaper(mImagePaths);
		viewPager.setAdapter(mGalleryPagerAdaper);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only swipes in simple mode are reported as a behaviour event.
				if (displayType == TYPE_SIMPLE) {
					BEvent.event("readingSlide");
				}
				currentIndex = position;
				// setIndex takes one-based numbers, so position 0 is shown as 1.
				galleryLayout.setIndex(currentIndex + 1, imageCount);
				galleryLayout.postInvalidate();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Waits until the pager settles, so the core is told the index once per finished
				// swipe, then asked to refresh the page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					refreshBottomBar(currentIndex);
					// 发回给阅读器
					jniCore.setGalleryIndex(galleryId, currentIndex);
					jniCore.onRefreshPage(false);
				}
			}
		});
		// Set after the adapter and listener are attached, so the pager opens on the tapped image.
		viewPager.setCurrentItem(index);
		// Pinch mode covers the whole content area. Simple mode sizes the view to the thumbnail
		// and places it by margins; for example, a rect (40,100)-(280,300) gives a 240x200 view at
		// left 40, top 100.
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if (mType == TYPE_SIMPLE) {
			mParams = new FrameLayout.LayoutParams(mRect.width(), mRect.height());
			mParams.leftMargin = mRect.left;
			mParams.topMargin = mRect.top;
			mParams.gravity = Gravity.LEFT | Gravity.TOP;
		}
		// Places the layout above the activity's existing content; reset() later removes it from
		// that parent.
		activity.addContentView(galleryLayout, mParams);

	}

	@SuppressLint("SetTextI18n")
	private void refreshBottomBar(int index) {
		// Only pinch mode has a bottom bar, and its views exist only after initBottomViews has
		// run.
		if (displayType != TYPE_PINCH || bottomLayout == null || galleryInfo == null) {
			return;
		}

		// The bar shows only while the page is at its starting scale, meaning not zoomed. A page
		// the pager does not hold gives null and leaves the visibility unchanged.
		PinchImageView mPinchImageView = getPinchImageAt(index);
		if (mPinchImageView != null) {
			if (mPinchImageView.mScaleAdjust == mPinchImageView.mStartingScale) {
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				bottomLayout.setVisibility(View.GONE);
			}
		}
		// For the third of eight images this shows "3" and " / 8".
		bottomIndex.setText(String.valueOf(index + 1));
		bottomCount.setText(" / " + galleryInfo.getGalleryImages().size());

		// 获得当前显示的标题和注释
		String mainTitle = galleryInfo.getGalleryMainTitles().get(currentIndex);
		String subTitle = galleryInfo.getGallerySubTitles().get(currentIndex);

		// With the language setting on, both texts go through core.convertStrFanJian with mode 1
		// before display.
		if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
			mainTitle = core.convertStrFanJian(mainTitle, 1);
			subTitle = core.convertStrFanJian(subTitle, 1);
		}

		// 显示标题,注释或者都不显示
		if (!TextUtils.isEmpty(mainTitle) && !TextUtils.isEmpty(subTitle)) {
			// Reached only when both texts exist; a lone main title goes to the scroll area below
			// instead, so it is not shown twice.
			bottomTitle.setVisibility(View.VISIBLE);
			bottomTitle.setText(mainTitle);
		} else {
			bottomTitle.setVisibility(View.GONE);
		}
		// With no caption, the scroll area is hidden unless a main title exists, which then fills
		// it. For example, main "A" with an empty sub shows "A" in the content and no title line.
		if (TextUtils.isEmpty(subTitle)) {
			bottomScrollView.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(mainTitle)) {
				bottomScrollView.setVisibility(View.VISIBLE);
				bottomContent.setText(mainTitle);
			}
		} else {
			bottomScrollView.setVisibility(View.VISIBLE);
			bottomContent.setText(subTitle);
		}

	}

	/**
	 * @param view
	 */
	private void initBottomViews(View view) {
		// 只有双指缩放模式才有底部栏
		if (displayType != TYPE_PINCH) {
			return;
		}
		// Looked up in the freshly inflated layout, then filled once for the starting index.
		bottomLayout = view.findViewById(R.id.gallery_bottom_ll);
		bottomTitle = (TextView) view.findViewById(R.id.gallery_bottom_title);
		bottomContent = (TextView) view.findViewById(R.id.gallery_bottom_content);
		bottomIndex = (TextView) view.findViewById(R.id.gallery_bottom_index);
		bottomCount = (TextView) view.findViewById(R.id.gallery_bottom_count);
		bottomScrollView = (ScrollView) view.findViewById(R.id.gallery_bottom_scrollview);
		refreshBottomBar(currentIndex);
	}

	/**
	 * 关闭图集
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent evt) {
		// Claims volume, search, back and menu only while a pinch gallery is open; simple mode
		// never returns true. Back and menu also call dismiss() on the visible current page, while
		// volume and search only report true.
		boolean isClose = false;
		if (displayType == TYPE_PINCH) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_SEARCH:
					if (opened) {
						isClose = true;
					}
					break;
				case KeyEvent.KEYCODE_BACK:
					if (opened && viewPager != null) {
						dismissCurrentPinch();
						isClose = true;
					}
					break;
				case KeyEvent.KEYCODE_MENU:
					if (opened && viewPager != null) {
						dismissCurrentPinch();
						isClose = true;
					}
					break;
				default:
					break;
			}
		}
		return isClose;
	}

	private void dismissCurrentPinch() {
		PinchImageView mPinchImageView = getCurrentPinchImage();
		// isShown() skips a page that is detached or hidden.
		if (mPinchImageView != null && mPinchImageView.isShown()) {
			mPinchImageView.dismiss();
		}
	}

	public boolean handleTouchEvent(MotionEvent event) {
		// Forwards raw touches to the pager; returns false once reset() has cleared it.
		return viewPager != null ? viewPager.onTouchEvent(event) : false;
	}

	public boolean isTouchInOrigin(MotionEvent event) {
		boolean isTouchInOrigin = false;
		if (displayType == TYPE_SIMPLE) {
			float x = event.getX();
			float y = event.getY();
			// Strict bounds, so a touch exactly on the rectangle's edge counts as outside; pinch
			// mode always returns false.
			return viewPager != null && x > originRect.left && x < originRect.right && y > originRect.top && y < originRect.bottom;
		}
		return isTouchInOrigin;
	}

	public PinchImageView getCurrentPinchImage() {
		return getPinchImageAt(currentIndex);
	}

	public PinchImageView getPinchImageAt(int targetIndex) {
		// Pages are found by view id, which instantiateItem sets to the page position. A page the
		// pager does not currently hold, or a plain ImageView from simple mode, gives null.
		return (viewPager != null && viewPager.findViewById(targetIndex) != null && viewPager.findViewById(targetIndex) instanceof PinchImageView) ? (PinchImageView) viewPager
				.findViewById(targetIndex) : null;
	}

	/**
	 * 关闭显示层
	 */
	public void reset() {
		// Restored so that the first page built after the next show() again carries the open
		// animation.
		hasOpenAnim = true;
		frameBackground = null;
		opened = false;
		// The layout and pager references are cleared only when the layout had a parent.
		if (galleryLayout != null) {
			ViewParent vp = galleryLayout.getParent();
			if (vp != null) {
				ViewGroup parent = (ViewGroup) vp;
				parent.removeView(galleryLayout);
				galleryLayout = null;
				viewPager = null;
			}
		}
	}

	/**
	 * 是否显示
	 * 
	 * @return
	 */
	public boolean isShowing() {
		return opened;
	}

	/**
	 * 绑定点击事件
	 * 
	 * @param view
	 * @param position
	 */
	private void bindThumbClick(View view, final int position) {
		// Only simple pages get this handler: a tap reopens the same group at this page in pinch
		// mode with animation. reset() has to come first because show() returns while opened is
		// true.
		if (displayType == TYPE_SIMPLE) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reset();
					show(originRect, TYPE_PINCH, position, galleryId, true);
				}
			});
		}
	}

	/**
	 * 预览时缩放加载图片
	 * 
	 * @param imagePath
	 * @return
	 */
	private Bitmap loadScaledBitmap(String imagePath) {
		// Reads the image bounds first, then decodes at a sample size that fits the thumbnail
		// rect, reusing a cached copy stored under path plus sample size.
		Bitmap mBitmap = null;
		InputStream stream;
		try {
			stream = jniCore.createResStream(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only pass that fills outWidth and outHeight without allocating pixels; it reads
		// the stream, which is rewound with reset() before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, opts);
		// A stream that yields no dimensions ends the load with null.
		if (opts.outWidth < 1 || opts.outHeight < 1) {
			FILE.close(stream);
			return null;
		}

		// A null rect passes 0, which makes calculateInSampleSize return 1, meaning full size.
		opts.inSampleSize = calculateInSampleSize(opts, originRect == null ? 0 : originRect.width(), originRect == null ? 0 : originRect.height());
		opts.inJustDecodeBounds = false;
		if (stream != null) {
			try {
				stream.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// For example, "img/a.jpg" at sample size 2 is keyed as "img/a.jpg_2".
		String path = buildCachePath(imagePath, opts.inSampleSize);
		// 尝试去直接获取缓存的图片
		mBitmap = VolleyLoader.getInstance().get(path, 0, 0);
		// 如果没有缓存，解码图片
		if (BitmapUtil.isInvalid(mBitmap)) {
			mBitmap = BitmapUtil.decodeStream(stream, opts);
		}
		FILE.close(stream);
		VolleyLoader.getInstance().addCache(path, mBitmap);
		return mBitmap == null ? null : mBitmap;
	}

	/**
	 * 根据原始路径和缩放比例生成缓存路径
	 * 
	 * @param oldPath
	 *            原始路径
	 * @param size
	 *            缩放比例
	 * @return
	 */
	private String buildCachePath(String oldPath, int size) {
		// A null or empty path gives an empty key.
		return !TextUtils.isEmpty(oldPath) ? oldPath + "_" + size : "";
	}

	/**
	 * 计算图片缩放比例
	 * 
	 * @param options
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Starts from the ratio of the image's smaller side to its bound, then raises the value
		// until the sampled pixel count fits maxWidth*maxHeight. For 4000x3000 into 1080x1920,
		// round(3000/1920)=2 and 12,000,000/4=3,000,000 exceeds the 2,073,600 cap, so 3 is
		// returned (1,333,333).
		int inSampleSize = 1;

		// A zero bound means no limit, so the image is decoded at full size.
		if (maxWidth == 0 || maxHeight == 0) {
			return inSampleSize;
		}

		// An image already within both bounds keeps 1.
		if (height > maxHeight || width > maxWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) maxHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) maxWidth);
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into the memory allocation limit.
			final float totalPixels = width * height;

			// Anything more than the requested pixels we'll sample down
			// further.
			final float totalReqPixelsCap = maxWidth * maxHeight;

			// If the rounded ratio was 0, as for a 3000x100 strip into 1000x1000, dividing by zero
			// gives infinity, so the loop lifts the value to 1; then 300,000 fits and the loop
			// stops.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * 加载大图的实现
	 * 
	 * @param largePath
	 * @return
	 */
	private Bitmap loadLargeBitmap(String largePath) {
		// Looks for the finest sample size that decodes: it tries 1, 2 and so on up to the size
		// that would fit the screen, and stops at the first success. An exception or
		// OutOfMemoryError just moves on to the next size.
		Bitmap largeBitmap = null;
		InputStream stream;
		try {
			stream = jniCore.createResStream(largePath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, opts);
		if (opts.outWidth < 1 || opts.outHeight < 1) {
			return null;
		}
		// The screen size sets the coarsest sample size that is tried.
		DisplayMetrics mDisplayMetrics = APP.getAppContext().getResources().getDisplayMetrics();
		int deviceWidth = mDisplayMetrics.widthPixels;
		int deviceHeight = mDisplayMetrics.heightPixels;
		// 计算最大显示比例
		int maxSampleSize = calculateInSampleSize(opts, deviceWidth, deviceHeight);
		int sampleSize = 1;
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;
		// The key always uses sample size 1, so whichever size finally decodes is cached and
		// looked up under "_1".
		String path = buildCachePath(largePath, opts.inSampleSize);
		// 尝试去直接获取缓存的图片
		largeBitmap = VolleyLoader.getInstance().get(path, 0, 0);
		// A cache hit skips the loop; with maxSampleSize 3 the loop tries 1, 2 and 3.
		while (BitmapUtil.isInvalid(largeBitmap) && sampleSize <= maxSampleSize) {
			opts.inSampleSize = sampleSize;
			sampleSize++;
			try {
				stream.reset();
				largeBitmap = BitmapFactory.decodeStream(stream, null, opts);
			} catch (Exception e) {
			} catch (OutOfMemoryError er) {
			}
		}
		FILE.close(stream);
		// Only a usable bitmap is put in the cache.
		if (!BitmapUtil.isInvalid(largeBitmap)) {
			VolleyLoader.getInstance().addCache(path, largeBitmap);
		}
		return largeBitmap != null && !largeBitmap.isRecycled() ? largeBitmap : null;
	}

	@Override
	public void onClick(View v) {
		if (galleryInfo != null && galleryInfo.getGalleryImages() != null) {
			String s = galleryInfo.getGalleryImages().get(currentIndex);
		}
	}

	/**
	 * 适配器
	 * 
	 * 
	 */
	public class GalleryPagerAdaper extends PagerAdapter {

		private LinkedList<View> recycledViews = new LinkedList<View>();
		private List<String> imagePaths;

		public GalleryPagerAdaper(List<String> mImagePaths) {
			this.imagePaths = mImagePaths;
			recycledViews.clear();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list gives an empty pager.
			return imagePaths == null ? 0 : imagePaths.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
			recycledViews.push(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Bitmap mBitmap;
			View child;
			// Pinch pages get the large bitmap but start at the thumbnail's size, growing from the
			// rect's centre. For example, a 160px-wide rect over an 800px bitmap gives an initial
			// scale of 0.2.
			if (displayType == TYPE_PINCH) {// 为双指缩放构建图片
				mBitmap = loadLargeBitmap(imagePaths.get(position));
				PinchImageView mPinchImageView = new PinchImageView(activity);
				mPinchImageView.setisHasOpenAnim(hasOpenAnim);
				// The flag is passed before it is flipped, so only the first page built after
				// show() or reset() opens with the animation.
				if (hasOpenAnim) {
					hasOpenAnim = false;
					mPinchImageView.setisNeedAnimationOnShow(needAnimationOnShow);
				}
				mPinchImageView.setImageViewRect(originRect);
				mPinchImageView.setImageViewBgNinePath(frameBackground);
				mPinchImageView.setStartingPosition(originRect.centerX(), originRect.centerY());
				// Without a bitmap the initial scale is left unset.
				if (mBitmap != null) {
					float start = (float) originRect.width() / mBitmap.getWidth();
					mPinchImageView.setInitalScale(start);
				}
				mPinchImageView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {

					@Override
					public void onImageViewShow() {

					}

					@Override
					public void onImageViewDismiss() {
						// Dismissing any page closes the whole gallery.
						reset();
					}

					@Override
					public void onShareShow() {
						// Only the current page may toggle the bar, so callbacks from neighbouring
						// pages kept offscreen have no effect.
						if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE && position == currentIndex) {
							bottomLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onShareHide() {
						if (bottomLayout != null && bottomLayout.getVisibility() != View.GONE && position == currentIndex) {
							bottomLayout.setVisibility(View.GONE);
						}
					}
				});
				child = mPinchImageView;
			} else { // 为预览时显示的大图模式
				mBitmap = loadScaledBitmap(imagePaths.get(position));
				ImageView mImageView = new ImageView(activity);
				mImageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// ACTION_MASK strips the pointer index, so a second finger going down
						// switches to pinch mode at the current page. Returning false leaves the
						// event for the click handler and the pager.
						int action = event.getAction() & MotionEvent.ACTION_MASK;
						int ptCount = event.getPointerCount();
						if (ptCount > 1 && action == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2) {
							// 关闭预览图
							reset();
							// 展示放大后的图组
							show(originRect, TYPE_PINCH, currentIndex, galleryId, true);
						}
						return false;
					}
				});
				child = mImageView;
			}
			// The id equals the position, which is how getPinchImageAt finds the page with
			// findViewById.
			child.setId(position);
			((ImageView) child).setImageBitmap(mBitmap);
			bindThumbClick(child, position);
			container.addView(child);
			return child;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public int checkItemPosition(int position, Object object) {
			return (position >= 0 && position < getCount()) ? POSITION_UNCHANGED : POSITION_NONE;
		}
	}

	// ---- the reader ----

	/** The book's page turned: the gallery shown over the old page's image closes. */
	public void onPageChanged() {
		if (opened) {
			reset();
		}
	}
}
