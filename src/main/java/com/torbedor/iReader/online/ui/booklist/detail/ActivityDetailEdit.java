/*
 * Runs the screen where the owner edits a book list. requestData loads the list with
 * BookListRequest, and requestListener passes the JSON reply to parseDetail, which fills the
 * shared detail object; refreshViews then fills the header and the book adapter. Name and
 * description edits go through a WindowBookListEdit popup kept under the id 900000010 and are sent
 * by updateBookList, which the updating flag guards against overlap. The visibility and
 * allow-additions switches use a SwitchPopWindow and updateSettings. The static dataChanged and
 * needRefresh flags and changeCount decide the result code that finish returns.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Entrance.BookListCommentEntrance;
import com.torbedor.iReader.Entrance.BookListEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.base.ViewInflater;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.net.ChannelListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trends.TrendsHelper;

/**
 * 书单编辑页
 */
public class ActivityDetailEdit extends AbsActivityDetail {

	/** 编辑页详情刷新状态 */
	public static final String EDIT_DETAIL_SHOW_ACTION = "editDetailShow";

	/**
	 * 100dp converted to pixels once, when the class loads, using the application context.
	 */
	private static final int minPopWidthPx = Util.dipToPixel2(APP.getAppContext(), 100);// 弹出框最小宽度
	/**
	 * Static, so every instance of this activity shares it. This class only ever sets it to true:
	 * after a name or description update, after a settings change the reply accepts, and on return
	 * from the book search.
	 */
	public static boolean dataChanged = false;// 数据是否有过更改
	/**
	 * Reset to false in onCreate and set true when the book search returns. finish gives it
	 * priority over the visibility result.
	 */
	public static boolean needRefresh = false;//页面是否需要刷新

	/** 收藏数量 */
	protected TextView collectNumTv;

	/** 评论数量 */
	protected TextView commentNumTv;

	/** 赞 数量 */
	protected TextView likeNumTv;
	
	private EditText nameEdit;
	private EditText introduceEdit;
	private ImageMenu visibilityMenu;
	private ImageView switchIv;
	private TextView addBookTv;
	public Status status = Status.STATUS_NORMAR;
	// 公开状态切换成功的次数
	private int changeCount = 0;
	
	private String bookListName;
	private PlayTrendsView playTrendsView;

	/**
	 * Handles the detail load. Only event 5 is acted on, and its data must be the reply string.
	 * parseDetail runs on whatever thread delivers the callback, and refreshViews then posts the
	 * view work to the UI thread.
	 */
	private ChannelListener requestListener = new ChannelListener() {

		@Override
		public void onChannelEvent(int event, Object data) {

			switch (event) {
			case 5:
				if (data != null) {
					String strData = (String) data;
					parseDetail(strData);
					refreshViews();
				}
				break;
			default:
				break;
			}

		}
	};
	/** 是否正在更新 */
	private boolean updating = false;

	/**
	 * Only resetToNormal writes status in this class, and it sets STATUS_NORMAR. getStatus exposes
	 * the value to callers.
	 */
	public enum Status {
		/** 编辑中 */
		STATUS_EDIT,
		/** 正常 */
		STATUS_NORMAR
	}

	@Override
	public boolean handleMessage(Message msg) {

		return super.handleMessage(msg);
	}

	/**
	 * Edits the description of a single book in the list, using window type 2. On Complete the
	 * loop only checks that the book's id is still present in detail.mDetailBookList. The fields
	 * it marks (temp.changed and temp.description) belong to the passed book, so the change
	 * travels inside detail.
	 */
	public void showIntroEditWindow(final BeanDetailBook book) {
		// Gestures stay off while the popup is up. dismissWindow and dismissEditWindow turn them
		// back on.
		setGuestureEnable(false);
		final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(
				this);
		windowBookListEdit.setIntruduce(book.mBookIntruduce);
		windowBookListEdit.setCurrentType(2);
		windowBookListEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
			@Override
			public void onClickComplete(final WindowBookListEdit.Content content) {

				if (windowBookListEdit.getCurrentType() == 2) {
					for (AbsBeanDetail b : detail.mDetailBookList) {
						if (book.mBookId.equals(b.mBookId)) {
							book.temp.changed = true;
							book.temp.description = content.description;
						}
					}
					// The list's own name and description are passed in, so updateBookList finds
					// neither changed and sends null for both. The request then carries only the
					// book-level changes stored in detail.
					updateBookList(detail.mBeanUpdate.mName,
							detail.mBeanUpdate.mDescription);
				}
			}

			@Override
			public void onClickCancel() {
				dismissWindow();
			}
		});
		// The same id is used by dissmiss, isShowing and getWindow elsewhere in this class, so all
		// of them refer to this one popup.
		mControl.show(900000010, windowBookListEdit);
	}

	private void dismissWindow() {
		setGuestureEnable(true);
		mControl.dissmiss(900000010);
	}

	public void refreshAdapter() {
		if (detailAdapter != null) {
			detailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Left empty, so a new intent does not replace bookListId or bookListName read in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

	}

	/**
	 * Changes the enabled state, the text colour and the background together, so the add-book
	 * button always looks the way it behaves.
	 */
	private void setAddBookEnabled(boolean isEnable) {
		if (isEnable) {
			addBookTv.setEnabled(true);
			addBookTv.setTextColor(APP.getResources().getColor(
					R.color.color_common_text_accent));
			addBookTv
					.setBackgroundResource(R.drawable.booklist_add_book_selector);
		} else {
			addBookTv.setEnabled(false);
			addBookTv.setTextColor(APP.getResources().getColor(
					R.color.color_dark_text_disable));
			addBookTv.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
		}
	}

	/**
	 * Puts the header back into display mode: the text views are shown, the edit fields are hidden
	 * and add-book is enabled again. It then re-syncs the visibility menu, the title and the
	 * adapter.
	 */
	public void resetToNormal() {
		status = Status.STATUS_NORMAR;
		setAddBookEnabled(true);
		nameView.setVisibility(View.VISIBLE);
		nameEdit.setVisibility(View.GONE);
		introduceView.setVisibility(View.VISIBLE);
		introduceEdit.setVisibility(View.GONE);

		updateMenuVisibility();

		mToolbar.setTitle(APP.getString(R.string.booklist_detail_edit));
		refreshAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag and the intent extras are set before super.onCreate, so they already hold
		// values while the base class runs its creation steps.
		needRefresh = false;
		Intent intent = getIntent();
		bookListId = intent.getStringExtra("bookListId");
		bookListName = intent.getStringExtra("bookListName");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// Every header control shares the base class's menuItem listener.
		commentLayout.setOnClickListener(menuItem);
		nameView.setOnClickListener(menuItem);
		introduceView.setOnClickListener(menuItem);
		replenishView.setOnClickListener(menuItem);
		switchIv.setOnClickListener(menuItem);
		addBookTv.setOnClickListener(menuItem);
		// Caps the name at 15 characters and the introduction at 1000.
		Util.limitInputLength(nameEdit, 15);
		Util.limitInputLength(introduceEdit, 1000);

		// DOWN stops the parent from taking over the gesture and UP allows it again. Returning
		// false still lets the EditText handle the touch itself.
		introduceEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// keep the parent from intercepting while the intro is being touched
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				return false;
			}
		});

		// Hides the soft keyboard whenever list scrolling comes to rest.
		listView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {
			@Override
			public void onScrollIdle() {
				UiUtil.hideVirtualKeyboard(APP.getAppContext(), listView);
			}
		});
	}

	/**
	 * Inflates the edit-mode header, binds its views and adds it to the list as a header.
	 */
	@Override
	protected void initHeader() {
		super.initHeader();
		headerView = View.inflate(APP.getAppContext(),
				R.layout.booklist_detail_edit_head, null);
		collectNumTv = (TextView) headerView
				.findViewById(R.id.booklist_collect_num_tv);
		commentLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_comment);
		commentNumTv = (TextView) headerView
				.findViewById(R.id.booklist_comment_num_tv);
		likeNumTv = (TextView) headerView
				.findViewById(R.id.booklist_like_num_tv);
		tagView = (TextView) headerView.findViewById(R.id.booklist_tag_tv);
		usernameView = (TextView) headerView.findViewById(R.id.booklist_username_tv);
		userLevelView = (TextView) headerView.findViewById(R.id.booklist_user_level_tv);
		nameView = (TextView) headerView.findViewById(R.id.booklist_name_tv);
		introduceView = (TextView) headerView
				.findViewById(R.id.booklist_intruduce_tv);
		askView = (TextView) headerView.findViewById(R.id.ask_booklist_tv);
		timeView = (TextView) headerView.findViewById(R.id.booklist_time_tv);
		addBookTv = (TextView) headerView.findViewById(R.id.add_book);
		switchIv = (ImageView) headerView
				.findViewById(R.id.booklist_switch_iv);
		nameEdit = (EditText) headerView.findViewById(
				R.id.booklist_name_etv);
		introduceEdit = (EditText) headerView.findViewById(
				R.id.booklist_intruduce_etv);
		listView.addHeaderView(headerView);

		// The allow-additions switch shows its closed image until refreshViews reads mCanAdd.
		setSwitchTopDrawable(R.drawable.booklist_replenish_close);

		// No adapter is set, so the list shows only the header until refreshViews installs a
		// BookListDetailAdapter.
		listView.setAdapter(null);

	}

	/**
	 * Takes the bitmap from VolleyLoader by resource id and scales it to a 20dp square. setBounds
	 * is required because setCompoundDrawables draws the drawable at its own bounds.
	 */
	private void setSwitchTopDrawable(int drawableId) {
		Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
				drawableId);
		BitmapDrawable top_draw = new BitmapDrawable(bitmap);
		int size = Util.dipToPixel2(getApplicationContext(), 20);
		top_draw.setBounds(0, 0, size, size); // 设置要显示的图片的大小
		replenishView.setGravity(Gravity.CENTER_VERTICAL);
		replenishView.setText("   ");
		replenishView.setCompoundDrawables(null, top_draw, null, null);
	}

	/**
	 * detail is first replaced with an empty BeanDetail. It stays that object if msg is not "OK"
	 * or if the JSON throws before the parser runs. If BeanDetailParser returns null, detail
	 * becomes null and refreshViews shows the empty view. If a later key such as addition_books is
	 * missing, detail keeps whatever was parsed before the exception.
	 */
	private void parseDetail(String data) {
		detail = new BeanDetail();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String msg = jsonObject.getString("msg");
			if ("OK".equalsIgnoreCase(msg)) {
				jsonObject = jsonObject.getJSONObject("body");
				detail = BeanDetailParser.parseDetail(jsonObject);
				if (detail != null) {
					// totalBookCount is a base-class field that comes from mBeanUpdate, not from
					// the size of the parsed array.
					totalBookCount = detail.mBeanUpdate.mTotalBookCount;
					JSONArray jsonArrayBooks = jsonObject
							.getJSONArray("books");
					detail.mDetailBookList = BeanDetailParser
							.parseBooks(jsonArrayBooks);
					// The body holds an addition_books object, which has a total and an inner
					// array that is also named addition_books.
					jsonObject = jsonObject.getJSONObject("addition_books");
					detail.mBeanUpdate.mTotalRepNum = jsonObject
							.optInt("total");
					jsonArrayBooks = jsonObject.getJSONArray("addition_books");
					detail.mReplenishBookList = BeanDetailParser
							.parseReplenishBooks(jsonArrayBooks);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * View updates are posted to the UI thread because the reply arrives through a
	 * ChannelListener.
	 */
	private void refreshViews() {
		runOnUiThread(new Runnable() {
			@SuppressLint("")
			@Override
			public void run() {
				if (detail == null) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					// mType 2 shows askView and 1 hides it. Any other value leaves askView as it
					// was.
					if (2 == detail.mType) {
						askView.setVisibility(View.VISIBLE);
					} else if (1 == detail.mType) {
						askView.setVisibility(View.GONE);
					}
					// refreshCount is a base-class counter. It goes up once for each refresh that
					// has data.
					refreshCount++;

					if (detail.mDetailBookList != null
							&& detail.mDetailBookList.size() > 0) {
	
						showBookCount(detail.mDetailBookList.size());
	
						listView.setVisibility(View.VISIBLE);
						// A new adapter is built on every refresh, with the book list and
						// bookListId, and with true passed as its fourth argument. The load-more
						// listener is attached only when the list has books.
						detailAdapter = new BookListDetailAdapter(null,
								detail.mDetailBookList, ActivityDetailEdit.this, true,
								bookListId);
						detailAdapter.setType(detail.mType);
						
						listView.setILoadMoreListener(loadMoreListener);
						
						listView.setAdapter(detailAdapter);
						detailAdapter.notifyDataSetChanged();
					} else {
	
						// With no books only the count is set to 0. The list's visibility and any
						// earlier adapter are not touched.
						showBookCount(0);
					}
	
					String date = BookListDetailHelper.formatTime(""
							+ detail.mCreateTime);
					timeView.setText(date);
					tagView.setText(APP.getString(R.string.booklist_detail_tag)
							+ detail.mTag);
					collectNumTv.setText(detail.mFavNum + "");
					commentNumTv.setText(detail.mCommentNum + "");
					likeNumTv.setText(detail.mLikeNum + "");
					nameView.setText(detail.mBeanUpdate.mName);
					String des = detail.mBeanUpdate.mDescription;
	
					setDescription(des);
	
					// A case-insensitive "yes" shows the open image. Any other value, including
					// null, shows the closed one.
					if ("yes".equalsIgnoreCase(detail.mBeanUpdate.mCanAdd)) {
						setSwitchTopDrawable(R.drawable.booklist_replenish_open);
					} else {
						setSwitchTopDrawable(R.drawable.booklist_replenish_close);
					}
	
					// "public" shows the toolbar visibility menu and the visible icon. Any other
					// value hides the menu and shows the invisible icon.
					if ("public".equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {
						if (visibilityMenu != null
								&& visibilityMenu.getMenuView() != null) {
							visibilityMenu.getMenuView().setVisibility(View.VISIBLE);
						}
						switchIv.setImageResource(R.drawable.booklist_switch_icon_visible);
					} else {
						if (visibilityMenu != null
								&& visibilityMenu.getMenuView() != null) {
							visibilityMenu.getMenuView().setVisibility(View.GONE);
						}
						switchIv.setImageResource(R.drawable.booklist_switch_icon_invisible);
					}
				}
			}
		});
	}

	/**
	 * An empty or null description shows the add-description prompt in the accent colour instead
	 * of the text.
	 */
	private void setDescription(String desc) {
		if (TextUtils.isEmpty(desc)) {
			introduceView.setText(APP
					.getString(R.string.booklist_detail_add_description));
			introduceView.setTextColor(APP.getResources().getColor(
					R.color.color_common_text_accent));
		} else {
			introduceView
					.setText(desc);
			introduceView.setTextColor(APP.getResources().getColor(
					R.color.color_common_text_primary));

		}

		// The line count is only known after layout, so the check waits for the next global
		// layout.
		ViewTreeObserver vto = introduceView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = introduceView.getViewTreeObserver();
                // The listener removes itself first. Otherwise the setText below would start
                // another layout and run it again.
                obs.removeGlobalOnLayoutListener(this);
                // 超过三行时截断到第三行末尾并加省略号
                if (introduceView.getLineCount() > 3) {
                    // getLineEnd(2) is the end offset of the third line. For example, if it is
                    // 120, characters 0 to 118 are kept and "..." is added, so the last character
                    // of line three is replaced.
                    int lineEndIndex = introduceView.getLayout().getLineEnd(2);
                    String text = introduceView.getText().subSequence(0, lineEndIndex - 1) + "...";
                    introduceView.setText(text);
                }
            }
        });
	
	}

	/**
	 * Uses the same public/other rule as refreshViews. It does nothing while detail is null.
	 */
	private void updateMenuVisibility() {
		if (detail != null) {
			if ("public".equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {
				if (visibilityMenu != null
						&& visibilityMenu.getMenuView() != null) {
					visibilityMenu.getMenuView().setVisibility(View.VISIBLE);
				}
			} else {
				if (visibilityMenu != null
						&& visibilityMenu.getMenuView() != null) {
					visibilityMenu.getMenuView().setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed here and handled by handleBack, so it closes an open edit popup before
		// it closes the activity.
		case KeyEvent.KEYCODE_BACK:
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public Status getStatus() {
		return status;
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.booklist_detail_edit);
	}
 
	@Override
	protected void requestData() {
		// The base-class request object is created once and reused on every retry.
		if (request == null) {
			request = new BookListRequest();
		}
		// The second argument is "true", the same string that getEditFlag returns.
		request.requestDetail(bookListId, "true", requestListener);
	}

	@Override
	protected void onViewClick(View v) {
		// shareView opens the additional-books page. This needs loaded detail and both the id and
		// the name taken from the intent; if any is missing, the network-error toast is shown
		// instead.
		if (v == shareView) {
				if (detail != null && !TextUtils.isEmpty(bookListId)
						&& !TextUtils.isEmpty(bookListName)) {
					BookListEntrance.openReplenishMore(APP.getCurrActivity(),
							detail.mBeanUpdate.mTotalRepNum, bookListId,
							bookListName,detail.mBeanUpdate.mCanAdd);
				} else {
					APP.showToast(R.string.tip_net_error);
				}
		} else if (v == nameView || v == introduceView) {
			showEditWindow();
		} else if (v == commentLayout) {
			if (detail != null && !TextUtils.isEmpty(bookListId)) {
				BookListCommentEntrance.openComment(this, bookListId,
						detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);
			} else {
				APP.showToast(R.string.tip_net_error);
			}
		} else if (v == emptyView) {
			// getNetType returning -1 means no request is made and the no-network toast is shown.
			if(DeviceInfor.getNetType(APP.getAppContext()) == -1){
				APP.showToast(R.string.booklist_nonet_toast);
				return;
			}
			requestData();
		} else if (v == switchIv) {
			showSwitchPopup(switchIv,
					APP.getString(R.string.booklist_detail_for_self),
					APP.getString(R.string.booklist_detail_for_all));
		} else if (v == replenishView) {
			showSwitchPopup(replenishView,
					APP.getString(R.string.booklist_detail_close),
					APP.getString(R.string.booklist_detail_open));
		} else if (v == addBookTv) {
			// 4358 is the request code that onActivityResult checks for.
			startBookSearch(2, 4358);
		}
	}

	/**
	 * Edits the list's name and introduction with window type 1. Nothing happens until detail has
	 * loaded.
	 */
	private void showEditWindow() {
		if (detail != null) {
			setGuestureEnable(false);
			final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(
					this);
			windowBookListEdit.setCurrentType(1);
			// The name is taken from what nameView displays.
			if (nameView.getText() != null) {
				String text = nameView.getText().toString();
				windowBookListEdit.setBookListName(text);
			}
			// The introduction comes from detail, not from introduceView, because that view may
			// show the placeholder prompt or a three-line text cut off with "...".
			String content = detail.mBeanUpdate.mDescription;
			if (TextUtils.isEmpty(content)) {
				windowBookListEdit.setIntruduce("");
			} else {
				windowBookListEdit.setIntruduce(content);
			}
			windowBookListEdit
					.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {
						@Override
						public void onClickComplete(WindowBookListEdit.Content content) {

							if (windowBookListEdit.getCurrentType() == 1) {
								WindowBookListEdit.BookListContent c = (WindowBookListEdit.BookListContent) content;
								// A name that is blank after trimming shows a toast and keeps the
								// popup open. A name that passes is sent without being trimmed.
								if (TextUtils.isEmpty(c.name.trim())) {
									APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
								} else {
									updateBookList(c.name, c.description);
								}
							}
						}

						@Override
						public void onClickCancel() {
							dismissWindow();
						}
					});
			mControl.show(900000010,
					windowBookListEdit);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for 4358, including a cancelled one, marks the data changed, reloads it and
		// rebuilds the toolbar.
		if (requestCode == 4358) {
			dataChanged = true;
			needRefresh = true;
			reloadData();
			initToolbar();
		}
	}

	/**
	 * Sends only the fields that differ: a field equal to the current value is passed as null. For
	 * example, with the name unchanged ("A") and the description changed from "old" to "new",
	 * bName is null and bDesc is "new". mName and mDescription must be non-null here because
	 * equals is called on them.
	 */
	private void updateBookList(final String bookListName,
			final String description) {

		// Skips the request while an update is in flight or if the tap comes too soon after the
		// last one.
		if (updating || BookListDetailHelper.isQuickClick()) {
			return; // 防止多次请求
		}
		if (detail == null) {
			APP.showToast(R.string.tip_net_error);
		} else {
			// Set before sending. It is cleared on event 0, on a null reply, on an exception, on a
			// non-zero code, and on the UI thread after a successful apply.
			updating = true;
			BookListRequest Request = new BookListRequest();
			String bName = null;
			String bDesc = null;
			if (!detail.mBeanUpdate.mName.equals(bookListName)) {
				bName = bookListName;
			}
			if (!detail.mBeanUpdate.mDescription.equals(description)) {
				bDesc = description;
			}
			Request.updateBookList(bName, bDesc, detail,
					new ChannelListener() {

						@Override
						public void onChannelEvent(int event, Object data) {
							switch (event) {
							case 0:
								updating = false;
								APP.showToast(APP
										.getString(R.string.booklist_detail_update_fail));
								break;
							case 5:
								try {
									if (data != null) {
										String str = (String) data;
										JSONObject jsonObject = new JSONObject(
												str);
										final int code = jsonObject
												.getInt("code");
										// Code 0 applies the new values on the UI thread. The
										// popup is then closed at the end of the callback.
										if (code == 0) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													applyBookListUpdate(
															bookListName,
															description);
													updating = false;
												}
											});

										} else {
											// A non-zero code shows the server msg. Code 31213
											// shows it in the title prompt, 31214 and 31216 in the
											// content prompt, 31215 in both, and any other code as
											// a toast.
											final String msg = jsonObject
													.getString("msg");
											updating = false;
											final WindowBookListEdit window = (WindowBookListEdit) mControl
													.getWindow(900000010);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (code == 31213) {
														window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
														window.getTitlefilterPromptTv().setText(msg);
													} else if (code == 31214) {
														window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
														window.getContentfilterPromptTv().setText(msg);
													} else if (code == 31215) {
														window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
														window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
														window.getContentfilterPromptTv().setText(msg);
														window.getTitlefilterPromptTv().setText(msg);
													} else if (code == 31216) {
														window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
														window.getContentfilterPromptTv().setText(msg);
													} else {
														APP.showToast(msg);
													}
												}
											});
											// Returning here skips dismissEditWindow, so the popup
											// stays open and the prompt stays visible for
											// correction.
											return;
										}

									} else {
										updating = false;
										APP.showToast(APP
												.getString(R.string.booklist_detail_update_fail));
									}
								} catch (Exception e) {
									// If the reply cannot be parsed, the popup is closed and a
									// failure toast is shown.
									dismissEditWindow();
									updating = false;
									APP.showToast(APP
											.getString(R.string.booklist_detail_update_fail));
								}
								break;

							default:
								break;
							}
							// Reached after event 0, success, a null reply, an exception or any
							// other event. In each case the popup is closed.
							dismissEditWindow();
						}

					});
		}
	}

	/**
	 * Marks the adapter as updating while resetToNormal redraws it. The flag is cleared in a
	 * handler post, which runs only after the current UI work finishes.
	 */
	private void applyBookListUpdate(final String bookListName,
			final String description) {
		dataChanged = true;
		setAdapterUpdating(true);
		resetToNormal();
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				setAdapterUpdating(false);
			}
		});
		// The local detail takes the submitted values instead of fetching the list again.
		detail.mBeanUpdate.mName = bookListName;
		detail.mBeanUpdate.mDescription = description;
		nameView.setText(bookListName);
		setDescription(description);
		APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));

	}

	private void handleBack() {
		// An open edit popup takes priority: Back closes it rather than finishing the activity.
		if (mControl != null
				&& mControl.isShowing(900000010)) {
			dismissEditWindow();
		} else {
			finish();
		}
	}

	/**
	 * Posts to the UI thread because updateBookList's network callback calls it.
	 */
	private void dismissEditWindow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setGuestureEnable(true);
				mControl.dissmiss(900000010);
			}
		});

	}

	private void setAdapterUpdating(boolean isUpdate) {
		if (detailAdapter != null) {
			detailAdapter.setUpdating(isUpdate);
		}
	}

	/**
	 * Both labels are measured at 12sp. The popup width is the larger of the wider label plus 15dp
	 * on each side, or 100dp. For example, a widest label of 80px at density 2 gives 80 + 60 =
	 * 140, which is under 200, so the width is 200px.
	 */
	private void showSwitchPopup(final View view, String closeText,
			String openText) {

		Paint paint = new Paint();
		paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
		float closeWidth = paint.measureText(closeText);
		float openWidth = paint.measureText(openText);

		float width = Math.max(closeWidth, openWidth);

		width = Math.max((width + Util.dipToPixel(APP.getAppContext(), 15.0F) * 2),
				Util.dipToPixel(APP.getAppContext(), 100.0F));

		// A negative offset equal to the anchor's height moves the dropdown up so that its top
		// lines up with the anchor's top.
		int offsetY = -view.getMeasuredHeight();
		int layoutId;
		// Picks the night or day popup layout from the reading config's night-mode setting.
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			layoutId = R.layout.booklist_detail_pop_switch_night;
		} else {
			layoutId = R.layout.booklist_detail_pop_switch;
		}

		final SwitchPopWindow pop = new SwitchPopWindow(
				ViewInflater.inflate(
						IreaderApplication.getInstance(), layoutId),
				(int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setCloseText(closeText);
		pop.setOpenText(openText);
		pop.setOnItemClickListener(new SwitchPopWindow.OnItemClickListener() {
			@Override
			public void onItemClick(View v) {
				// The popup always closes first, even if the quick-click check then ignores the
				// tap.
				pop.dismiss();
				if (v == pop.getOpenView()) {
					if (BookListDetailHelper.isQuickClick()) {
						return;
					}
					if (view == replenishView) {
						if (detail == null) {
							APP.showToast(R.string.tip_net_error);
						} else {
							// The new value is written into detail before sending, because
							// updateSettings sends the detail object. If the value is already
							// "yes", no request is made.
							if (!"yes".equalsIgnoreCase(detail.mBeanUpdate.mCanAdd)) {
								detail.mBeanUpdate.mCanAdd = "yes";
								BookListRequest request = new BookListRequest();
								request.updateSettings(detail,
										new ChannelListener() {
											@Override
											public void onChannelEvent(int event,
													Object data) {
												switch (event) {
												case 0:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case 5:
													try {
														if (data != null) {
															String str = (String) data;
															JSONObject jsonObject = new JSONObject(
																	str);
															String msg = jsonObject
																	.getString("msg");
															// The toast and the open image appear only when the
															// reply's msg passes this check. A msg that fails it
															// shows nothing.
															if ("".equalsIgnoreCase(msg)) {
																dataChanged = true;
																APP.showToast(APP
																		.getString(R.string.booklist_detail_name_can_add));
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		setSwitchTopDrawable(R.drawable.booklist_replenish_open);
																	}
																});
															}
														} else {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;

												default:
													break;
												}
											}
										});
							}
						}
					} else if (view == switchIv) {
						if (detail == null) {
							APP.showToast(R.string.tip_net_error);
						} else {
							if (!"public"
									.equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {

								// Switching to public follows the same pattern: detail changes
								// first, then updateSettings sends it.
								detail.mBeanUpdate.mIsPublic = "public";
								BookListRequest request = new BookListRequest();
								request.updateSettings(detail,
										new ChannelListener() {
											@Override
											public void onChannelEvent(int event,
													Object data) {
												switch (event) {
												case 0:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case 5:
													try {
														if (data != null) {
															String str = (String) data;
															JSONObject jsonObject = new JSONObject(
																	str);
															String msg = jsonObject
																	.getString("msg");
															if ("".equalsIgnoreCase(msg)) {
																dataChanged = true;
																// Counts visibility changes that the reply accepts.
																// finish reads whether the count is odd to tell
																// whether the visibility ended up different from
																// where it started.
																changeCount++;
																APP.showToast(APP
																		.getString(R.string.booklist_detail_name_all_see));
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		if (visibilityMenu != null
																				&& visibilityMenu
																						.getMenuView() != null) {
																			visibilityMenu
																					.getMenuView()
																					.setVisibility(
																							View.VISIBLE);
																		}
																		switchIv.setImageResource(R.drawable.booklist_switch_icon_visible);
																	}
																});
															}
														} else {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;

												default:
													break;
												}
											}
										});
							}
						}
					}
				} else if (v == pop.getCloseView()) {
					// The close choice mirrors the open choice: it is ignored on a quick click,
					// and no request is made if the value already matches.
					if (BookListDetailHelper.isQuickClick()) {
						return;
					}
					if (view == replenishView) {
						if (detail == null) {
							APP.showToast(R.string.tip_net_error);
						} else {
							if (!"".equalsIgnoreCase(detail.mBeanUpdate.mCanAdd)) {
								// Writes the closed value that the check above compares against,
								// then sends detail.
								detail.mBeanUpdate.mCanAdd = "";
								BookListRequest request = new BookListRequest();
								request.updateSettings(detail,
										new ChannelListener() {
											@Override
											public void onChannelEvent(int event,
													Object data) {
												switch (event) {
												case 0:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case 5:
													try {
														if (data != null) {
															String str = (String) data;
															JSONObject jsonObject = new JSONObject(
																	str);
															String msg = jsonObject
																	.getString("msg");
															if ("".equalsIgnoreCase(msg)) {
																dataChanged = true;
																APP.showToast(APP
																		.getString(R.string.booklist_detail_name_can_not_add));
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		setSwitchTopDrawable(R.drawable.booklist_replenish_close);
																	}
																});
															}
														} else {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;

												default:
													break;
												}
											}
										});
							}
						}
					} else if (view == switchIv) {
						if (detail == null) {
							APP.showToast(R.string.tip_net_error);
						} else {
							if (!"private"
									.equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {

								// Switching to private also counts toward changeCount once the
								// reply is accepted.
								detail.mBeanUpdate.mIsPublic = "private";
								BookListRequest request = new BookListRequest();
								request.updateSettings(detail,
										new ChannelListener() {
											@Override
											public void onChannelEvent(int event,
													Object data) {
												switch (event) {
												case 0:
													APP.showToast(APP
															.getString(R.string.booklist_detail_update_fail));
													break;
												case 5:
													try {
														if (data != null) {
															String str = (String) data;
															JSONObject jsonObject = new JSONObject(
																	str);
															String msg = jsonObject
																	.getString("msg");
															if ("".equalsIgnoreCase(msg)) {
																dataChanged = true;
																changeCount++;
																APP.showToast(APP
																		.getString(R.string.booklist_detail_name_self_see));
																runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		if (visibilityMenu != null
																				&& visibilityMenu
																						.getMenuView() != null) {
																			visibilityMenu
																					.getMenuView()
																					.setVisibility(
																							View.GONE);
																		}
																		switchIv.setImageResource(R.drawable.booklist_switch_icon_invisible);
																	}
																});
															}
														} else {
															APP.showToast(APP
																	.getString(R.string.booklist_detail_update_fail));
														}
													} catch (Exception e) {
														APP.showToast(APP
																.getString(R.string.booklist_detail_update_fail));
													}
													break;

												default:
													break;
												}
											}
										});
							}
						}
					}
				}
			}
		});
		try {
			// Any exception while showing the popup is caught, so the switch simply does not open.
			pop.showAsDropDown(view, 0, offsetY);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While the guide is showing, Back only closes the guide, and onKeyDown never sees the event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 引导页可按返回退出
		if (guide != null && guide.isShowing()
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			guide.dismiss();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private GuideHelper guide;

	@Override
	protected String getEditFlag() {
		return "true";
	}

	private LinearLayout commentLayout;

	/**
	 * needRefresh returns 4359 without extras. Otherwise an odd changeCount with loaded detail
	 * returns 4361, with canShare set to mIsPublic. For example, switching to public and then back
	 * to private gives a count of 2, so no result is set.
	 */
	@Override
	public void finish() {
		if (needRefresh) {
			setResult(4359);
		} else if (changeCount % 2 == 1 && detail != null) {
			Intent itent = new Intent();
			itent.putExtra("canShare",
					detail.mBeanUpdate.mIsPublic);
			setResult(4361, itent);
		}
		super.finish();
	}

    /**
     * Sets the edit title and menu, then adds a PlayTrendsView on the right. It takes its sizes
     * from dimensions and its tint from the theme, and is registered with TrendsHelper.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_edit);
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        playTrendsView = new PlayTrendsView(this);
		playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding= (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addRightView(playTrendsView);
        TrendsHelper.register(playTrendsView);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A quick repeat tap is swallowed by returning true, so neither handleToolMenuClick nor
        // the base class runs.
        if (Util.inQuickClick()) {
            return true;
        } else {
			handleToolMenuClick();
            return super.onToolMenuItemClick(item);
        }
    }
    @Override
    public void onNavigationClick(View view) {
        // The navigation icon behaves like Back: an open popup closes first, otherwise the
        // activity finishes.
        handleBack();
    }
 
}
