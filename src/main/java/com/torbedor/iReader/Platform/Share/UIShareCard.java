/*
 * Builds and shows a bottom-sheet dialog that renders a reading excerpt, or a book comment, as
 * shareable card pages and hands the chosen card to UIShare. The constructor inflates the layout,
 * reads the Bundle from createArguments into fields, builds the page views and starts the cover
 * load. Each page is filled by fillPage and its helpers, and applyCover later swaps the real or
 * default cover into every page from the UI thread. For a private note, show() first posts the
 * note text for a server check and only displays once onNoteChecked calls show() again. For
 * comment content the dialog itself is never displayed: show() passes the single page straight to
 * UIShare.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.iReader.shiguang.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.BlurTarget;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.QrCodeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 读书卡片分享界面
 */
public class UIShareCard extends Dialog implements ShareTabView.ShareTabListener {
	/**
	 * 标题 key
	 */
	public static final String TITLE_KEY = "Title";
	/**
	 * 书名 key
	 */
	public static final String BOOK_NAME_KEY = "BookName";
	/**
	 * 书ID key
	 */
	public static final String BOOK_ID_KEY = "BookId";
	/**
	 * 文章摘要 key
	 */
	public static final String DIGEST_KEY = "Digest";

	/**
	 * 文章idea key
	 */
	public static final String IDEA_KEY = "Idea";

	/** 书评内容 / 划线内容 */
	public static final String IDEA_TYPE_KEY = "IdeaType";

	/**
	 * 作者 key
	 */
	public static final String AUTHOR_KEY = "Author";
	/**
	 * 书url
	 */
	public static final String BOOK_URL_KEY = "BookUrl";
	/**
	 * 封面图url
	 */
	public static final String IMAGE_URL_KEY = "ImageUrl";
	/**
	 * 封面图本地path
	 */
	public static final String IMAGE_PATH_KEY = "ImagePath";

	/**
	 * Star score for comment cards, read in fillPage and drawn out of five by fillCommentPage.
	 */
	public static final String VOTE_NUM_KEY = "VoteNum";

	/**
	 * Chapter id, kept as given by createArguments and only sent as "cid" in the share click
	 * event.
	 */
	public static final String CHAPTER_ID_KEY = "ChapterId";

	private static final int DEFAULT_FLAG = 1;
	private List<View> pageViews;
	private ShareAdapter pageAdapter;
	private ViewPager pageViewPager;
	private int pageLayoutId;
	private Activity activity;
	private ShareTabView tabView;
	private FrameLayout rootLayout;
	private LinearLayout buttonLayout;

	private ShareEditor shareEditor;

	private int dialogAnimation;
	private int dialogGravity;
	private TextView cancelView;
	private TextView shareView;
	private SharePageView sharePageView;
	private String shareImagePath;
	/**
	 * Set to false by applyCover when the cover file could not be decoded and the default cover
	 * was used instead.
	 */
	private boolean coverLoaded = true;
	/**
	 * QR bitmap cached after the first successful build and reused by every page, since the
	 * encoded URL does not depend on the page.
	 */
	private Bitmap qrBitmap;
	private boolean isNight;
	/**
	 * True when the idea arrived with ideaType 2; such text is held in noteText until the server
	 * check passes.
	 */
	private boolean isPrivateNote = false;
	/**
	 * True only while the note check request is in flight; the share button refuses to open
	 * UIShare during this window.
	 */
	private boolean noteChecking = false;
	/**
	 * Set when a note check starts and cleared only on failure, so the show() call made by
	 * onNoteChecked skips a second check and displays the dialog.
	 */
	private boolean noteCheckPending = false;
	private Bundle arguments;

	private String bookId;
	private String ideaText;
	private String imagePath;
	private String digest;
	private String bookName;
	private String imageUrl;
	private String author;
	private String noteText;
	/**
	 * HTML-parsed form of ideaText; when set, fillIdea shows it instead of the plain string.
	 */
	private CharSequence ideaSpanned;
	private int ideaType;
	private ShareContentType contentType;

	/**
	 * Packs share data under the keys above; null or empty strings become "" so later reads get
	 * non-null text, except chapterId, which is stored as passed.
	 */
	public static Bundle createArguments(String title, String bookName, String bookID, String chapterId, String comment, String digest, String author,
										 String bookURL, String imageURL, String imagePath, int voteNum, int ideaType) {

		Bundle argument = new Bundle();

		argument.putString(UIShareCard.TITLE_KEY, StringUtil.isEmpty(title) ? "" : title);
		argument.putString(UIShareCard.BOOK_NAME_KEY, StringUtil.isEmpty(bookName) ? "" : bookName);
		argument.putString(UIShareCard.BOOK_ID_KEY, StringUtil.isEmpty(bookID) ? "" : bookID);
		argument.putString(UIShareCard.CHAPTER_ID_KEY, chapterId);
		argument.putString(UIShareCard.IDEA_KEY, StringUtil.isEmpty(comment) ? "" : comment);
		argument.putString(UIShareCard.DIGEST_KEY, StringUtil.isEmpty(digest) ? "" : digest);
		argument.putString(UIShareCard.AUTHOR_KEY, StringUtil.isEmpty(author) ? "" : author);
		argument.putString(UIShareCard.BOOK_URL_KEY, StringUtil.isEmpty(bookURL) ? "" : bookURL);
		argument.putString(UIShareCard.IMAGE_URL_KEY, StringUtil.isEmpty(imageURL) ? "" : imageURL);
		argument.putString(UIShareCard.IMAGE_PATH_KEY, StringUtil.isEmpty(imagePath) ? "" : imagePath);
		argument.putInt(UIShareCard.VOTE_NUM_KEY, voteNum);
		argument.putInt(UIShareCard.IDEA_TYPE_KEY, ideaType);
		return argument;
	}

	/**
	 * Chooses the layout path: IDEA shows four swipeable style pages in this dialog, COMMENT
	 * builds one page and shares it directly.
	 */
	public enum ShareContentType {
		SHARE_TYPE_IDEA, SHARE_TYPE_COMMENT
	}

	/**
	 * All views are built here, so getPageViews() and the cover download start before show() is
	 * called.
	 */
	public UIShareCard(Activity act, int arrayId, ShareEditor shareEdit, Bundle args, ShareContentType type) {
		super(act, R.style.DialogYesDimEnabled);

		activity = act;
		dialogAnimation = R.style.Animation_menuAnim;
		dialogGravity = Gravity.BOTTOM;
		pageLayoutId = arrayId;
		shareEditor = shareEdit;
		arguments = args;
		contentType = type;
		initViews(activity);
	}

	private void initViews(Context c) {

		// Inflated with a null parent because the dialog content view owns it.
		FrameLayout mainView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
		this.setContentView(mainView);
		rootLayout = mainView;
		buttonLayout = (LinearLayout) mainView.findViewById(R.id.share_btn_layout);
		tabView = (ShareTabView) mainView.findViewById(R.id.share_book_tabhost);
		cancelView = (TextView) mainView.findViewById(R.id.tv_cancel);
		shareView = (TextView) mainView.findViewById(R.id.tv_share);
		pageViewPager = (ViewPager) mainView.findViewById(R.id.share_book_viewpager);
		// Keeps all four style pages alive, so the cover and note-check refreshes can update
		// off-screen pages too.
		pageViewPager.setOffscreenPageLimit(4);
		isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		// The shadow overlay is dropped in night mode.
		mainView.findViewById(R.id.view_shadow).setVisibility(isNight ? View.GONE : View.VISIBLE);

		// A null type falls back to IDEA; COMMENT hides the root because show() never displays
		// this dialog for comments.
		if (contentType == null) {
			contentType = ShareContentType.SHARE_TYPE_IDEA;
		} else if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			rootLayout.setVisibility(View.GONE);
		}

		// Must run before the pages are built, since fillPage reads the fields it sets.
		loadArguments();

		bindListeners();
		pageAdapter = new ShareAdapter(getPageViews());
		pageViewPager.setAdapter(pageAdapter);
	}

	/**
	 * Wires the tabs, the cancel and share buttons and page changes; each tap also sends a
	 * click-tracking event.
	 */
	private void bindListeners() {
		tabView.setOnTabClickListener(this);

		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//页面：正文页，划线主题弹窗，点击取消
				EventMapData event = new EventMapData();
				event.page_type = "reading";
				event.page_name = bookName;
				event.page_key = bookId;
				event.cli_res_type = "cancel_share";
				event.block_type = "window";
				event.block_name = "划线主题弹窗";
				Util.clickEvent(event);

				dismiss();
				// The Share singleton's recycle() runs only on the cancel path.
				Share.getInstance().recycle();
			}
		});

		shareView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//页面：正文页，划线主题弹窗，点击分享
				EventMapData event = new EventMapData();
				event.page_type = "reading";
				event.page_name = bookName;
				event.page_key = bookId;
				event.cli_res_type = "card_share";
				event.block_type = "window";
				event.block_name = "划线主题弹窗";
				Util.clickEvent(event);

				// The share button is blocked while a private-note check is in flight, so the card
				// is not shared before the server has decided on the note text.
				if (noteChecking) {
					APP.showToast(R.string.share_note_is_checking);
				} else {
					UIShare uIShare = new UIShare(activity);
					// Builds a fresh off-screen card for the current style; a null view is passed
					// here, unlike show(), which passes the comment page.
					uIShare.setShareData(null, buildShareRequest());
					uIShare.show();
					uIShare.setOnShareListener(new UIShare.ShareActionListener() {
						@Override
						public void onShare(int type) {
							//页面：正文页，弹窗（分享分类的弹窗）点击分享到
							EventMapData event = new EventMapData();
							event.page_type = "reading";
							event.page_name = bookName;
							event.page_key = bookId;
							event.cli_res_type = "share";
							event.block_type = "window";
							event.block_name = "分享弹窗";
							ArrayMap<String, String> ext = new ArrayMap<>();
							ext.put("share_type", ShareUtil.getShareType(type));
							event.ext = ext;
							Util.clickEvent(event);
							// Closes the card once a share target is picked; cancelling the target
							// sheet leaves the card open.
							dismiss();
						}

						@Override
						public void onCancel() {
							//页面：正文页，弹窗（分享分类的弹窗）点击取消
							EventMapData event = new EventMapData();
							event.page_type = "reading";
							event.page_name = bookName;
							event.page_key = bookId;
							event.cli_res_type = "cancel_share";
							event.block_type = "window";
							event.block_name = "分享弹窗";
							Util.clickEvent(event);
						}
					});

					//埋点:书摘实例弹窗点击分享
					ArrayMap<String, String> eventMap = new ArrayMap<>();
					String chapterId = arguments.getString(CHAPTER_ID_KEY);
					eventMap.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
					eventMap.put("cid", TextUtils.isEmpty(chapterId) ? "" : chapterId);
					if (contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT) {
						eventMap.put("type", "pic");
					} else {
						// Type is "pic" for comments, otherwise "shuzhai" when there is no idea
						// text and "xiangfa" when there is.
						eventMap.put("type", TextUtils.isEmpty(ideaText) ? "shuzhai" : "xiangfa");
					}
					// tpl_id is the pager index, 0 to 3 for the style pages.
					eventMap.put("tpl_id", String.valueOf(pageViewPager.getCurrentItem()));
					BEvent.event("cpl_share", eventMap);
				}
			}
		});
		pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				//页面：正文页，划线主题弹窗，点击主题
				EventMapData event = new EventMapData();
				event.page_type = "reading";
				event.page_name = bookName;
				event.page_key = bookId;
				event.cli_res_type = "line_theme";
				event.cli_res_id = String.valueOf(arg0);
				event.cli_res_name = "style-" + arg0;
				// Logs the chosen style, then moves the tab highlight so swiping and tapping stay
				// in step.
				Util.clickEvent(event);
				// 滑动事件
				tabView.selectTab(arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Copies the arguments into fields. For IDEA content the idea is always cleared here: a
	 * private note (ideaType 2) is parked in noteText until the server check passes, and any other
	 * idea text is dropped.
	 */
	private void loadArguments() {
		bookId = arguments.getString(BOOK_ID_KEY);
		ideaText = arguments.getString(IDEA_KEY);
		imagePath = arguments.getString(IMAGE_PATH_KEY);
		digest = arguments.getString(DIGEST_KEY);
		bookName = arguments.getString(BOOK_NAME_KEY);
		imageUrl = arguments.getString(IMAGE_URL_KEY);
		author = arguments.getString(AUTHOR_KEY);
		ideaType = arguments.getInt(IDEA_TYPE_KEY);

		if (ShareContentType.SHARE_TYPE_IDEA == contentType) {
			if (2 == ideaType) {
				noteText = ideaText;
				isPrivateNote = true;
			}
			ideaText = "";
		} else if (ShareContentType.SHARE_TYPE_COMMENT == contentType) {
			if (!StringUtil.isEmpty(ideaText)) {
				// Comment text is parsed as HTML so its markup renders on the card.
				ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
			}
		}
	}

	/**
	 * Renders an off-screen copy of the card for the chosen style and turns it into a share
	 * request. Comment cards always use style 2, the same style the visible comment page uses. The
	 * path in the request is stored so that applyCover can re-capture the view if the real cover
	 * arrives from the network later.
	 */
	public MessageReqNote buildShareRequest() {

		sharePageView = new SharePageView(getContext());
		int pos;
		if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			pos = 2;
		} else {
			pos = pageViewPager.getCurrentItem();
		}
		sharePageView.setup(true, contentType == ShareContentType.SHARE_TYPE_COMMENT, false, pos);
		fillPage(sharePageView, false, pos);
		// Only updates sharePageView (isFromShareView true) and runs later on the UI thread, so
		// the request may be built before the cover image is in place.
		applyCover(false, true);
		MessageReqNote req = ShareUtil.getReqFromBundle(sharePageView, arguments);
		shareImagePath = req.mImageURL;
		return req;
	}

	@Override
	public void show() {
		// Comment content skips the dialog and shares the single prebuilt page at once; if no page
		// exists, nothing is shown.
		if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			if (pageViews != null && pageViews.size() >= 1) {
				UIShare uiShare = new UIShare(activity);
				uiShare.setShareData(pageViews.get(0), buildShareRequest());
				uiShare.show();
			}
		} else {
			// Makes the window full screen and bottom-aligned before the first display; repeated
			// calls on a showing dialog skip this block.
			if (!this.isShowing()) {
				WindowManager.LayoutParams mPopupLayoutParams = getWindow().getAttributes();
				mPopupLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				mPopupLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				mPopupLayoutParams.gravity = dialogGravity;
				getWindow().setAttributes(mPopupLayoutParams);
				if (dialogAnimation != 0)
					getWindow().setWindowAnimations(dialogAnimation);
				if (contentType == ShareContentType.SHARE_TYPE_IDEA) {
					// Waits 250 ms so the views are laid out and the positions read below are
					// real.
					pageViewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isShowing()) {
								// The guide overlay appears once per install, gated by the
								// "guideNew13" flag.
								if (!SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {
									final FrameLayout guideRoot = new FrameLayout(activity);
									NightShadowImageView guideView = new NightShadowImageView(activity);
									guideView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									guideView.setImageResource(R.drawable.guide_idea_share_center);
									guideRoot.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if (guideRoot.getParent() != null) {
												BookSHUtil.removeFromParent(guideRoot);
											}
											// Returning false lets the touch that removes the
											// overlay still reach the views beneath it.
											return false;
										}
									});
									FrameLayout.LayoutParams guideLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));
									View shareLyaout = pageViews.get(pageViewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
									// If the gap between the bottom of the current card and the
									// top of the button row (pager-relative) is under 10dp, the
									// guide is centred; otherwise it is centred vertically on the
									// card's scroll area.
									if ((buttonLayout.getTop() - pageViewPager.getTop()) - shareLyaout.getBottom() < Util.dipToPixel2(APP.getAppContext(), 10)) {
										guideLayout.gravity = Gravity.CENTER;
									} else {
										// For example, pager top 100, card top 20 and card height
										// 400 with a 64dp guide of 192px gives 100 + 20 + 200 - 96
										// = 224.
										guideLayout.topMargin = pageViewPager.getTop() + shareLyaout.getTop() + shareLyaout.getHeight() / 2 - guideLayout.height / 2;
										guideLayout.gravity = Gravity.CENTER_HORIZONTAL;
									}
									guideRoot.addView(guideView, guideLayout);
									rootLayout.addView(guideRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
									SPHelperTemp.getInstance().setBoolean("guideNew13", true);
								}
							}

							// One-time toast gated by "privateNoe", shown only when the content is
							// not a private note.
							if (isShowing() && !isPrivateNote  && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
								APP.showToast(R.string.share_note_private);
								SPHelperTemp.getInstance().setBoolean("privateNoe", true);
							}
						}
					}, 250);
				}
			}
			// Both cancel and dismiss re-hide the navigation bar when the dialog sits over the TXT
			// reader.
			this.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
						SystemBarUtil.closeNavigationBar(activity);
					}
				}
			});
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
						SystemBarUtil.closeNavigationBar(activity);
					}
				}
			});

			// First call for a private note: shows progress, starts the check and returns without
			// displaying. onNoteChecked calls show() again with noteCheckPending still true, which
			// falls through to super.show().
			if (isPrivateNote && !TextUtils.isEmpty(noteText)) {
				if (!noteCheckPending) {
					APP.showProgressDialog("");
					checkNoteAndShare();
					return;
				}
				APP.hideProgressDialog();
			}
			// Also hides the progress dialog on the plain path, so a progress dialog left from the
			// note check is closed before display.
			APP.hideProgressDialog();
			super.show();
		}
	}

	/**
	 * Dialog input does not pass through the activity's dispatch methods, so each input type
	 * forwards interaction to the activity explicitly.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		notifyUserInteraction();
		return super.dispatchKeyEvent(paramKeyEvent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(paramMotionEvent);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(paramMotionEvent);
	}

	private void notifyUserInteraction() {
		activity.onUserInteraction();
	}

	/**
	 * Steps one page at a time from the current item to the tab index, so the pager animates
	 * through the pages in between.
	 */
	@Override
	public void scrollToPage(int index) {
		// Example: current 1, index 3 gives pos 2 and two forward steps; current 3, index 0 gives
		// pos -3 and three backward steps.
		int pos = index - (pageViewPager.getCurrentItem() % 4);
		int step = pos > 0 ? 1 : -1;
		for (int i = 0; i < (pos > 0 ? pos : -pos); i++) {
			pageViewPager.setCurrentItem(step + pageViewPager.getCurrentItem());
		}
	}

	/**
	 * Builds the pages once and caches them: four style pages numbered 0 to 3 for ideas, or one
	 * style-2 page for comments. The cover load starts only on this first build.
	 */
	public List<View> getPageViews() {
		if (pageViews == null) {
			pageViews = new ArrayList<View>();
			int pageNum = 4;
			if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
				pageNum = 1;
			}
			for (int i = 0; i < pageNum; i++) {
				SharePageView pageView = new SharePageView(activity);
				int pos;
				if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
					pos = 2;
				} else {
					pos = i;
				}
				// Arguments: not the off-screen share copy, whether it is a comment, the night
				// flag and the style index.
				pageView.setup(false, contentType == ShareContentType.SHARE_TYPE_COMMENT, isNight, pos);
				if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
					// The comment card drops the scroll area padding because it is shared without
					// the dialog frame.
					pageView.findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);
				}
				fillPage(pageView, isNight, pos);
				pageViews.add(pageView);
			}
			// Called after all pages exist, since applyCover loops over pageViews.
			loadCover();
		}

		return pageViews;
	}

	/**
	 * Refills every page at its own index after the idea text changes, using the same cache-path
	 * fallback as loadCover.
	 */
	private void refreshPages(boolean isImageLoaded) {
		if (TextUtils.isEmpty(imagePath)) {
			imagePath = PATH.getCacheDir() + imageUrl.hashCode();
		}

		for (int i = 0; i < pageViews.size(); i++) {
			fillPage((SharePageView) pageViews.get(i), isNight, i);
		}
	}

	/**
	 * Comment cards get a star score while idea cards get a header with the user's name, avatar
	 * and server-time date. Both then fill the idea, digest, book info and QR code. fillDigest
	 * runs after the header helpers, so it decides the digest's final visibility.
	 */
	private void fillPage(SharePageView pageView, boolean isNight, int position) {
		if (pageView == null) {
			return;
		}
		if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			int score = arguments.getInt(VOTE_NUM_KEY);
			fillCommentPage(pageView, score);
		} else {
			// Uses the nickname, else the user name, else "我", then adds "的摘录" when there is no
			// idea text or "的读书手札" when there is.
			String name = (TextUtils.isEmpty(Account.getInstance().getNickname()) ? TextUtils.isEmpty(Account.getInstance().getUserName()) ? "我"
					: Account.getInstance().getUserName() : Account.getInstance().getNickname()) + (TextUtils.isEmpty(ideaText) ? "的摘录" : "的读书手札");
			String head = Account.getInstance().getAvatar();
			String time = Util.getDateStr(new Date(Util.getServerTime()));
			fillUserInfo(pageView, head, name, time);
		}
		fillIdea(pageView, position);
		fillDigest(pageView, digest);
		fillBookInfo(pageView, bookName, author);
		fillQrCode(pageView, position);
	}

	/** 生成二维码图片 */
	private Bitmap getQrBitmap(String url, String drCodePath, int position) {
		// Builds the 50dp QR code only while none is cached; on any failure it logs, returns null
		// and tries again on the next call.
		if (qrBitmap == null) {
			try {
				int content_size = Util.dipToPixel(getContext(), 50);
				int background = getContext().getResources().getColor(R.color.fcfcfc);
				int mycolor = getContext().getResources().getColor(R.color.item_h1_text_color);
				qrBitmap = QrCodeUtil.createQrCode(url, content_size, content_size, background, mycolor, null, drCodePath, ErrorCorrectionLevel.L);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return qrBitmap;
	}

	/**
	 * Loads the cover into the pages: a cached file is applied at once, otherwise it is downloaded
	 * to imagePath first. Network success, error and error status all end in applyCover, which
	 * falls back to the default cover when the file cannot be read.
	 */
	private void loadCover() {
		if (pageViews == null || pageViews.size() < 1) {
			return;
		}

		// Without a local path, the cache file name is the cache dir plus the image URL's hash
		// code, the same name refreshPages uses.
		if (TextUtils.isEmpty(imagePath)) {
			imagePath = PATH.getCacheDir() + imageUrl.hashCode();
		}

		if (!FILE.isExist(imagePath)) {
			String tempUrl = imageUrl;
			// A blank image URL with a known book id falls back to the book's cover download URL.
			if (StringUtil.isBlank(imageUrl) && !StringUtil.isBlank(bookId)) {
				tempUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
			}
			HttpChannel channel = new HttpChannel();
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(com.torbedor.net.HttpClientHandle httpClient, int iEvent, Object param) {
					switch (iEvent) {
					case HttpChannel.EVENT_ERROR:
					case HttpChannel.EVENT_ERR_STATUS:
						// A failed download (an error, or the server's error status) leaves the default cover.
						applyCover(true, false);
						break;
					case HttpChannel.EVENT_FILE:
						applyCover(true, false);
						break;
					default:
						break;
					}
				}
			});
			channel.downloadFile(tempUrl, imagePath);
		} else {
			applyCover(false, false);
		}
	}

	/**
	 * Runs on the UI thread and may be called from the download callback. It updates the dialog
	 * pages unless the call comes from buildShareRequest, and always updates sharePageView when
	 * one exists.
	 */
	private void applyCover(final boolean isFromNet, final boolean isFromShareView) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coverLoaded = true;
				Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);

				// An unreadable or missing file falls back to the default cover drawable.
				if (bitmap == null) {
					coverLoaded = false;
					bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
				}
				if (!isFromShareView) {
					int size = pageViews.size();
					for (int i = 0; i < size; i++) {
						((MultiShapeView) pageViews.get(i).findViewById(R.id.id_book)).setImageBitmap(bitmap);
						blurCover(((SharePageView) pageViews.get(i)).getBlurTarget(), imagePath, i);
					}
				}
				if (sharePageView != null) {
					((MultiShapeView) sharePageView.findViewById(R.id.id_book)).setImageBitmap(bitmap);
					blurCover(sharePageView.getBlurTarget(), imagePath, pageViewPager.getCurrentItem());
					// When the cover arrives from the network after a share request was built, the
					// share view is captured again and saved over the request's image, so the
					// shared picture carries the real cover.
					if (isFromNet && !TextUtils.isEmpty(shareImagePath)) {
						Bitmap shareBitmap = com.torbedor.iReader.tools.BitmapUtil.captureView(sharePageView);
						com.torbedor.iReader.tools.BitmapUtil.saveBitmap(shareBitmap, shareImagePath);
					}
				}
			}
		});
	}

	private void fillCommentPage(SharePageView pageView, int score) {
		if (pageView == null) {
			return;
		}
		// Comment cards have no user header; the digest is shown here, but fillDigest later hides
		// it when the digest is empty.
		pageView.userInfoLayout.setVisibility(View.GONE);
		pageView.digestView.setVisibility(View.VISIBLE);

		((StarView) pageView.findViewById(R.id.id_share_comment)).setScore(5.0f, score);
	}

	private void fillUserInfo(SharePageView pageView, String head, String name, String time) {
		if (pageView == null) {
			return;
		}

		// The digest is hidden here, and fillDigest shows it again when digest text exists.
		pageView.digestView.setVisibility(View.GONE);
		pageView.userInfoLayout.setVisibility(View.VISIBLE);
		Util.setCover(((MultiShapeView) pageView.findViewById(R.id.id_user_cover)), head);
		((TextView) pageView.findViewById(R.id.id_user_name)).setText(name);
		((TextView) pageView.findViewById(R.id.id_share_time)).setText(time);
	}

	/**
	 * Hides the idea block when there is no idea text; otherwise sets the parsed spans if present,
	 * or the plain text.
	 */
	private void fillIdea(SharePageView pageView, int position) {
		if (pageView == null) {
			return;
		}

		DashTextView textIdeaView = (DashTextView) pageView.findViewById(R.id.id_book_idea);

		if (StringUtil.isEmpty(ideaText)) {
			pageView.ideaLayout.setVisibility(View.GONE);
		} else {
			if (ideaSpanned == null) {
				textIdeaView.setText(ideaText);
			} else {
				SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(ideaSpanned);
				textIdeaView.setText(ssb);
			}
			// 多一个底部偏移量
			if (position == 3) {
				// Style 3 needs an extra 6.6dp bottom offset under the idea text.
				textIdeaView.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
			}
			pageView.ideaLayout.setVisibility(View.VISIBLE);
		}
	}

	private void fillDigest(SharePageView pageView, String digest) {
		if (pageView == null) {
			return;
		}

		// Empty digest hides the view, which overrides what fillCommentPage or fillUserInfo set.
		if (!TextUtils.isEmpty(digest)) {
			pageView.digestView.setVisibility(View.VISIBLE);
			pageView.digestView.setText(digest);
		} else {
			pageView.digestView.setVisibility(View.GONE);
		}
	}

	/**
	 * 书摘实例使用
	 */
	private void fillBookInfo(SharePageView pageView, String book_name, String book_author) {
		// Plain text copy of book name and author; null shows as empty.
		if (pageView == null) {
			return;
		}
		((TextView) pageView.findViewById(R.id.id_book_name)).setText(book_name);
		((TextView) pageView.findViewById(R.id.id_book_author)).setText(book_author);
	}

	/**
	 * 填充二维码
	 */
	private void fillQrCode(SharePageView pageView, int position) {
		if (pageView == null) {
			return;
		}
		// 非夜间模式下的第4个样式
		boolean isComment = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight && ((position == 3) );
		// The flag is true only for style 3 with night mode off.
		drawQrCode((ImageView) pageView.findViewById(R.id.id_iv_qr_code), position, isComment);
	}

	/** 二维码绘制 */
	private void drawQrCode(ImageView qrCodeView, int position, boolean isCommentImage) {
		// The base URL gets the book share path only when bookId is non-empty and not "0";
		// otherwise the QR encodes the bare base URL.
		StringBuilder qrcodeUrl = new StringBuilder(URL.URL_SHARE_BASE);
		// 阅读页分享的标记
		if (!TextUtils.isEmpty(bookId) && !bookId.equals("0")) {
			// Appends the book id, the user name as shareUsr, the QR and log markers and the
			// device channel.
			qrcodeUrl.append("/share/").append(bookId).append("?shareUsr=").append(Account.getInstance().getUserName()).append("&isCode=1&logCa=share_show").append("&p2=").append(Device.CHANNEL_ID);
		}
		String url = qrcodeUrl.toString();
		// The name of the cached file passed to the QR builder comes from the URL's hash code with
		// "_dr" appended.
		String drCodePath = PATH.getCacheDir() + url.hashCode() + "_dr";
		int padding = Util.dipToPixel(getContext(), 1);
		// 1dp padding on three sides and one pixel less on the right, over a light background.
		qrCodeView.setPadding(padding, padding, padding - 1, padding);
		qrCodeView.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));

		qrCodeView.setImageBitmap(getQrBitmap(url, drCodePath, position));
	}

	private void blurCover(final BlurTarget target, String path, int position) {
		// 只有模糊图样式才回去取图片，保持重绘效率
		if (position == 2 || contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			// Only style 2 and comment cards have a blurred backdrop, so the decode and blur are
			// skipped for the other styles.
			Bitmap blurBitmap;
			Bitmap bitmap = VolleyLoader.getInstance().get(path, 0, 0);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
			}
			// Blurs the cover, or the share default icon when the cover file cannot be read, on
			// the calling thread; only the hand-off to the view runs on the UI thread.
			blurBitmap = ImageBlur.blur(bitmap, 30, 40, 5);

			final Bitmap tempBlurBitmap = blurBitmap;
			IreaderApplication.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (target != null && tempBlurBitmap != null) {
						target.setBlurBitmap(tempBlurBitmap);
					}
				}
			});
		}
	}

	/**
	 * Posts the note text with the common account params to the note-check endpoint. Success goes
	 * to onNoteChecked with the response body value; a non-zero code, a non-String sender, event 0
	 * or a query encoding error go to onNoteCheckFailed.
	 */
	private void checkNoteAndShare() {
		noteChecking = true;
		noteCheckPending = true;

		String reqUrl = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("content", noteText);
		com.torbedor.iReader.account.AccountRequestBase.appendCommonParams(params);
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
			@Override
			public <T> void onHttpEvent(int iEventId, Object sender, Object... data) {
				// Every callback event clears the in-flight flag, so the share button is unblocked
				// whatever the outcome.
				noteChecking = false;
				switch (iEventId) {
				case 5:
					if (sender != null && sender instanceof String) {
						String jsonStr = (String) sender;
						JSONObject json = JSON.parseObject(jsonStr);
						if(json != null) {
							int code = json.getIntValue("code");
							// Only code 0 hands the "body" value on for the pass or fail decision.
							if (code == 0) {
								int body = json.getIntValue("body");
								onNoteChecked(body);
							} else {
								onNoteCheckFailed();
							}
						}
					} else {
						onNoteCheckFailed();
					}
					break;
				case 0:
					onNoteCheckFailed();
					break;
				default:
					break;
				}
			}
		};
		// If this call throws UnsupportedEncodingException, the check counts as failed.
		try {
			PluginRely.postUrlString(false, reqUrl, listener, null, buildQuery(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			onNoteCheckFailed();
		}
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", URL-encoding each value and skipping
	 * entries with an empty key or value. For example {content="a b", x=""} gives "content=a+b";
	 * if nothing remains, the result is "".
	 */
	private static String buildQuery(Map<String, String> param) {
		StringBuilder temp = new StringBuilder(10);
		temp.setLength(0);
		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (entry != null) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
					temp.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
			}
		}
		String result = temp.toString();
		if (result.length() < 1) {
			return "";
		}
		// Drops the trailing "&" left by the loop.
		return result.substring(0, result.length() - 1);
	}

	/**
	 * Body 1 means the note passed and becomes the card's idea text; any other value clears it and
	 * shows a toast. The pages are then refilled and the adapter told so the pager redraws them.
	 */
	private void onNoteChecked(final int body) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean checkPass = false;
				checkPass = body == 1;
				ideaText = checkPass ? noteText : "";
				if (!StringUtil.isEmpty(ideaText)) {
					ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
				}
				refreshPages(false);
				pageAdapter.notifyDataSetChanged();
				if (!checkPass) {
					APP.showToast(R.string.share_note_check_not_pass);
				}
				// Calls show() again; noteCheckPending is still true, so this time the dialog is
				// actually displayed.
				show();
			}
		});
	}

	private void onNoteCheckFailed() {
		// Cleared so that a later show() starts a new check instead of displaying the card without
		// the note.
		noteCheckPending = false;
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				APP.hideProgressDialog();
			}
		});
		// The toast and dismiss run on the thread that reported the failure; only the progress
		// hide is posted to the UI thread.
		PluginRely.showToast(R.string.share_note_check_fail);
		if (this.isShowing()) {
			dismiss();
		}
	}

}
