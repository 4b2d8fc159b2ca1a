package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.ListViewUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{
	private String bookId;
	public  	BookView  		mBookView;
	public	ConfigChanger configChanger;
	public boolean isBookOpened;
	public String bookType = "";
	public  	LayoutCore 		layoutCore;
	public  	Book 				mBook;
	
	public  static boolean 		sEnabled = false;
    public static boolean 		flagC = false;
	
	private BookHighLight bookHighlight;
	public MotionEvent touchEvent = null;
	
	private boolean ideaLoading = false;
	private long lastTouchTime;

	private int readMode = 1;
	private IdeaDialog ideaDialog;
	private IdeaManager ideaManager;	

	
	class BundleKeys {
		static final String dataKey = "data";
		static final String callbackKey = "callback";
		static final String locationKey = "location";
		static final String beforeCloseKey = "before_close";
	}
	
	public interface IdeaListCallback {
		void onIdeasLoaded(ListView listView, ArrayList<IdeaItem> result);
		void onIdeaListDismissed();
	}
	
	/**
	 * Opens the idea editor for either a paragraph (from a click) or the whole current page, and
	 * records the matching tracking event. On submit, a paragraph idea first ensures a highlight
	 * exists.
	 */
	private void showIdeaEditor(ArrayList<IdeaItem> ideaBeans, final boolean isFromParagraphClick, String location, final int keyID, int type) {
		
		int _paragraphIndex = -1;					// 划线id对应的段落下标
		String _selectText;							// 选中文本
		String _remark;								// 备注
		final boolean _isOnlyForSelf;				// 只对自己可见
		boolean _isEmpty;							// 备注是否为空
		BookHighLight _highlight;					// 划重点

		if (isFromParagraphClick) {
			// For type 1, the paragraph comes from the stored highlight, falling back to the first
			// idea's group id. For type -3, keyID is already the paragraph index; any other type
			// keeps -1.
			if (type == 1) {
				_highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);	//从历史中读取这条划重点
				//通过keyID找不到highlight，那么从想法列表中取段落下标
				if (_highlight != null)	_paragraphIndex = (int) _highlight.getGroupId();
				else
					if (ideaBeans != null && ideaBeans.size() > 0) _paragraphIndex = (int) ideaBeans.get(0).getGroupId();
			} else if (type == -3) {
				_paragraphIndex = keyID;
			}
			// 划重点
			layoutCore.highlightParagraph(_paragraphIndex);
			_selectText = layoutCore.getHighlightContent(-1, 0);
			// Chapter index is shifted by one here too, matching the idea manager's numbering.
			_remark = ideaManager.getParagraphRemark(layoutCore.getHighlightParagraphChapterIndex() + 1,  _paragraphIndex);
			_isEmpty = TextUtils.isEmpty(_remark);
			_isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			// 埋点【段评】
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("way", "1");
			BEvent.event("ps_note", params);
		} else {
			_selectText = layoutCore.getPageContent();
			_remark = "";
			_isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			_isEmpty = true;
			// 埋点【底部弹窗】
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("way", "1");
			BEvent.event("bkmu_idea", params);
		}

		final int finalParagraphIndex = _paragraphIndex;
		// The last flag is true only when a book item with a positive id exists.
		Bundle ideaEditorData = IdeaDialog.createBundle(_selectText, location, _remark, _isOnlyForSelf, mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0);
		// The bundle is stored before the dialog is built, so the same data backs both.
		saveIdeaBundle(ideaEditorData);
		final boolean se = _isOnlyForSelf;
		final boolean sis = _isEmpty;
		ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
			
			@Override
			public void onSubmit(String content, String attachInfo, boolean isOnly) {
				setIdeaContent(content, attachInfo, isOnly);
				if (isFromParagraphClick) {
					int color = SPHelper.getInstance().getInt("HighlightColor", 0xFFFF7200);
					// 如果是不可添加划重点的书，那么调用划词的方法
					long highLightId;
					// 记录这条划重点所在段已在原本已拥有划重点的方式
					boolean isRemarkParagraph = false;
					if (mBook instanceof HighlightableBook) {
						layoutCore.highlightParagraph(finalParagraphIndex);
						bookHighlight = ((HighlightableBook)mBook).createHighlight(null, color, false);	// 得到划重点的对象
						isRemarkParagraph = bookHighlight != null && bookHighlight.hasRemark;	// 此段划重点状态保存
						// The id is copied into both highLightId and lastTouchTime. An id of -1
						// means no stored row was returned, so the existing row is looked up by
						// the key bookId_start+end.
						if((highLightId = lastTouchTime = bookHighlight.id)==-1)
						{
							BookHighLight tmp;
							if((tmp=DBAdapter.getInstance().queryHighLightByUnique(mBook.getBookItem().mBookID, mBook
									.getBookItem().mBookID+"_"+layoutCore.getHighlightPosition(true)+layoutCore.getHighlightPosition(false)))!=null)
							{
								// The found row's id and remark are adopted so the update
								// overwrites that row instead of adding a duplicate.
								bookHighlight.id = highLightId = tmp.id;
								if(bookHighlight!=null)bookHighlight.remark=tmp.remark;
								DBAdapter.getInstance().updateHighLight(bookHighlight);
							}
						}
					} else {
						highLightId  = lastTouchTime = mBook.addHighlight(content, color);
					}
					exitHighlightMode(true);
					TaskMgr.getInstance().addFeatureTask(16);
					// The idea is saved only when a highlight id is known; with -1 nothing is
					// stored.
					if (highLightId != -1) {
						bookHighlight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
						// The remark is set to a placeholder only to keep the paragraph marked as
						// already having a remark.
						if (isRemarkParagraph && bookHighlight != null) {
							bookHighlight.remark = "remark";
						}
						saveIdea(content, isOnly, attachInfo, se, sis);
					}
				} else if (!TextUtils.isEmpty(content)) {
					savePageIdea(content, attachInfo, isOnly);
				}
			}
		}, ideaEditorData);
		ideaDialog.show();
		// Closes the window with this id once the editor dialog is up.
		mControl.dissmiss(900000002);
		// 埋点
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("page_type", "reading");
		params.put("page_name", "书籍阅读页");
		params.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
		params.put("cli_res_type", "take_note");
		params.put("cli_res_name", "写想法");
		params.put("block_type", "window");
		params.put("block_name", "想法弹窗");
		BEvent.clickEvent(params, true, null);
	}
	
	/**
	 * Starts loading ideas into the list and wires the callback so each load resizes the popup. A
	 * dismissal retries the same request with the footer showing loading.
	 */
	public void showIdeaList(ListView mListView, final TextView mCursorTextView, final boolean isFromParagraphClick,
			final int keyID, final int startPosition, final int type, final String uuid, final boolean isUpIcon, final View foot) {
		ideaLoading = true;
		final IdeaLoadCallback callback = new IdeaLoadCallback(mListView, mCursorTextView, getResources(), foot, isFromParagraphClick);
		requestIdeas(isFromParagraphClick, keyID, startPosition, type, uuid, callback);
		callback.setListener(new IdeaListCallback() {
			@Override
			public void onIdeasLoaded(ListView mListView, ArrayList<IdeaItem> result) {
				resizeIdeaList(mListView, isUpIcon);
			}
			
			@Override
			public void onIdeaListDismissed() {
				// Decrementing here and incrementing again in requestIdeas makes the retry reuse
				// the same readMode value as the failed request.
				readMode--;
				foot.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
				foot.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
				requestIdeas(isFromParagraphClick, keyID, startPosition, type, uuid, callback);
			}
		});
	}
		
	/**
	 * Builds the request either for one paragraph or for the visible page range, and emits a load
	 * event for follow-up pages.
	 */
	private void requestIdeas(boolean isFromParagraphClick, int keyID, int startPosition, int type, String uuid, IdeaLoadCallback callback) {
		if (isFromParagraphClick) {
			double _paragraphIndex = -1;
			BookHighLight _highlight = null;
			if (type == 1) {
				_highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
				_paragraphIndex = _highlight.getGroupId();
			} else if (type == -3) {
				_paragraphIndex = keyID;
			}
			// Paragraph ideas are fetched 15 per request; page ideas below are fetched 3 per
			// request.
			ideaManager.loadIdeas(startPosition, _paragraphIndex, _highlight, readMode++, 15, uuid, callback);
		} else {
			// Layout core chapter indexes are offset by one before being passed to the idea
			// manager, as in showIdeaEditor.
			int _minChapterIndex = layoutCore.getPageMinChapterIndex() + 1;
			int _maxChapterIndex = layoutCore.getPageMaxChapterIndex() + 1;
			float _minPercent = layoutCore.getPageMinPercentInChapter();
			float _maxPercent = layoutCore.getPageMaxPercentInChapter();
			// When the page spans two chapters, the range is taken from the minimum chapter's
			// start percent to its end (1).
			_maxPercent = _maxChapterIndex != _minChapterIndex ? 1 : _maxPercent;
			ideaManager.loadIdeas(_minChapterIndex, _minPercent, _maxPercent, readMode++, 3, uuid, callback);
		}
        // readMode starts at 1 and each request posts the current value and then increments it.
        // After the first load it is 2, so a value above 2 means a further page was requested.
        if (readMode > 2) {	// 大于2说明触发了加载
        	// 埋点
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("page_type", "reading");
			params.put("page_name", "书籍阅读页");
			params.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
			params.put("cli_res_type", "load");
			params.put("cli_res_name", "加载");
			params.put("block_type", "window");
			params.put("block_name", "想法弹窗");
			BEvent.clickEvent(params, true, null);
        }
	}
	
	/**
	 * 调整大小
	 * @param mListView
	 * @param isUpIcon
	 */
	private synchronized void resizeIdeaList(ListView mListView, boolean isUpIcon) {
		// 增加的margin像素
		int margin10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		int ideaLrMargin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
		IdeaListAdapter mIdeaAdapter = null;
		if (mListView.getAdapter() instanceof IdeaListAdapter) {
			mIdeaAdapter = (IdeaListAdapter) mListView.getAdapter();
		} else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
			mIdeaAdapter = (IdeaListAdapter) ((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
		}
		
		int openHeight = Util.dipToPixel(getActivity(), 54);
		// 获取ListView的总高度, 当是空的时候直接获取是0, 而且footer是不会被包含在内的.
		int listViewHeight;
		// An empty or missing adapter measures as 0 and footers are excluded, so the fixed empty
		// height is used instead.
		if (mIdeaAdapter == null || mIdeaAdapter.getCount() == 0) {
			listViewHeight = openHeight;
		} else {
			// Shift binds looser than minus, so this is (width - ideaLrMargin) << 1, i.e. doubled.
			// Example: width 1080 and margin 40 gives 2080.
			listViewHeight = ListViewUtil.measureHeight(mListView, mIdeaAdapter, 3, mBookView.getMeasuredWidth() - ideaLrMargin << 1);
		}
		
		if (mControl.isShowing(900000002)) {
			AbsWindow win = mControl.getWindow(900000002);
			WindowIdea ideaWindow;
			if (win != null && win instanceof WindowIdea) {
				ideaWindow = (WindowIdea) win;
			} else {
				return;
			}
			
			View windowChild = ideaWindow.getChildAt(0);
			View bgContentView = windowChild.findViewById(R.id.idea_dialog_bg_context_view);
			View listViewConrol = bgContentView.findViewById(R.id.idea_dialog_out_list_control);
			
			// 把当前页面大小加上新增的增加的大小
			int disParityHeight = listViewHeight - openHeight;	// listView的body高度比当前的少了多少
			// When opening upward, growth is capped so the bottom edge stays within the book view
			// height. When opening downward, growth is capped at the top margin so the popup
			// cannot pass the top.
			if (isUpIcon) {
				int screenHeight = mBookView.getMeasuredHeight();
				if ((((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).height + disParityHeight) >= screenHeight) {
					disParityHeight = screenHeight - (((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).height);
				}
			} else {
				if (disParityHeight > ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin) {
					disParityHeight = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin;
				}
			}
			int margingTop;
			// A downward popup grows upward, so its top margin moves up by the same amount.
			if (!isUpIcon) {
				margingTop = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin - disParityHeight;
			} else {
				margingTop = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).topMargin;
			}
			
			// New params are built from the current size plus the growth; only the left and top
			// margins are carried over.
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(windowChild.getWidth(), windowChild.getHeight() + disParityHeight);
			rlp3.leftMargin = ((RelativeLayout.LayoutParams) windowChild.getLayoutParams()).leftMargin;
			rlp3.topMargin = margingTop;
			windowChild.setLayoutParams(rlp3);
			
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(bgContentView.getWidth(), bgContentView.getHeight() + disParityHeight);
			bgContentView.setLayoutParams(rlp2);
			
			// 主要是针对up=false的情况
			if ((!isUpIcon) && listViewConrol != null) {
				RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(listViewConrol.getWidth(), listViewConrol.getHeight() + disParityHeight);
				listViewConrol.setLayoutParams(rlp1);
			}
			
			ViewGroup.LayoutParams mListViewParams = mListView.getLayoutParams();
			mListViewParams.height = mListView.getHeight() + disParityHeight;
			mListView.setLayoutParams(mListViewParams);
			if (isUpIcon) {
				// 更新坐标 为什么总坐标要变 是背景往下移动, 父布局往下移动
				// ========== 动画 start ==============
				View mBottomClickView = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
				if (bgContentView != null && mBottomClickView != null) {
					animateViews(new View[]{bgContentView, mBottomClickView}, // UI
							 new int[]{bgContentView.getHeight(), 0}, // 起始高度
							 new int[]{bgContentView.getHeight() + disParityHeight, 0}, // 结束高度
							 new int[]{0, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin}, // 起始坐标
							 new int[]{0, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin + disParityHeight}, // 结束坐标
							 300);
				}	// ======== 动画 结束 ===========
			} else {
				View mBottomClickView = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
				if (bgContentView != null && mBottomClickView != null && listViewConrol != null) {
					animateViews(new View[]{bgContentView, mBottomClickView, listViewConrol}, // UI
							 new int[]{bgContentView.getHeight(), 0, listViewConrol.getHeight()}, // 起始高度
							 new int[]{bgContentView.getHeight() + disParityHeight, 0, listViewConrol.getHeight() + disParityHeight}, // 结束高度
							 new int[]{((RelativeLayout.LayoutParams)bgContentView.getLayoutParams()).topMargin + disParityHeight + margin10, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin, 0}, // 起始坐标
							 new int[]{((RelativeLayout.LayoutParams)bgContentView.getLayoutParams()).topMargin + margin10, ((RelativeLayout.LayoutParams)mBottomClickView.getLayoutParams()).topMargin + disParityHeight, 0}, // 结束坐标
							 300);
				}	// ======== 动画 结束 ===========
			}
		}
	}
	
	/**
	 * 
	 * @param targets 数据改变的视图
	 * @param startHeights 起始高度
	 * @param endHeights 结束高度
	 * @param startTops 起始坐标
	 * @param endTops 结束坐标
	 * @param time 时间
	 */
	private void animateViews(final View[] targets, final int[] startHeights, final int[] endHeights,  final int[] startTops, final int[] endTops, int time) {
		if (targets == null) {
			return;
		}
		// The lookup happens once per animation, not once per frame.
		final Method setFrameMethod = Util.getMethod(View.class, "setFrame",int.class,int.class,int.class,int.class);
    	ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 1.0f);
    	anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
    		@Override
    		@TargetApi(11)
    		public void onAnimationUpdate(ValueAnimator animation){
    			float frac = (Float) animation.getAnimatedValue();
    			float offSetCal;
    			View targetView;
    			RelativeLayout.LayoutParams rlp;
    			for (int i = 0; i < targets.length; ++i) {
    				targetView = targets[i];
    				rlp = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
    				// A pair of zero start and end values means "leave this property alone" for
    				// that view. A real animation from 0 to 0 is therefore impossible.
    				if (startTops[i] != 0 || endTops[i] != 0) {
        				offSetCal = frac * (endTops[i] - startTops[i]);
        				// 判断calculate是否为小数, 小数点向上取一整数
        				if ((offSetCal > 0) && (offSetCal % 1 != 0)) {
        					offSetCal += 1;
        				}
        				// 修改坐标
        		    	rlp.topMargin = (int) (startTops[i] + offSetCal);
    				}
		        	// 修改高度
    				if (startHeights[i] != 0 || endHeights[i] != 0) {
	    				offSetCal = frac * (endHeights[i] - startHeights[i]);
	    				// 判断calculate是否为小数, 小数点向上取一整数
	    				if ((offSetCal > 0) && (offSetCal % 1 != 0)) {
	    					offSetCal += 1;
	    				}
	    				rlp.height = (int) (startHeights[i] + offSetCal);
    				}
        	    	try {
        	    		if (setFrameMethod != null) {
        	    			// setFrame is called by reflection so the view moves and resizes on
        	    			// every frame without waiting for a layout pass. If the method cannot
        	    			// be found, only the layout params change.
        	    			setFrameMethod.invoke(targetView, targetView.getLeft(), rlp.topMargin, targetView.getRight(), rlp.topMargin + rlp.height);
        	    		}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
    			}
    	    }});
    	anim.setDuration(time).start();
	}
	
	private IdeaListAdapter getIdeaAdapter(ListView listView, boolean isFromParagraphClick) {
		// The fallback adapter is not attached to the list; it only avoids returning null when the
		// list holds some other adapter.
		IdeaListAdapter result = new IdeaListAdapter(null, false, isFromParagraphClick);
		if (listView.getAdapter() instanceof IdeaListAdapter) {
			result = (IdeaListAdapter) listView.getAdapter();
		} else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			result = (IdeaListAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
		}
		return result;
	}
	
	private void showLoadingFooter(ListView listView, View foot) {
		// Acts only when exactly one footer is attached.
		if (listView.getFooterViewsCount() == 1) {
			foot.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
			((TextView)foot.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
			ImageView loadingImg = (ImageView)foot.findViewById(R.id.idea_list_view_foot_loading_img);
			loadingImg.setVisibility(View.VISIBLE);
			Drawable dw = loadingImg.getDrawable();
			if (dw != null && dw instanceof AnimationDrawable) {
				((AnimationDrawable)dw).start();
			} else {
				// Without an animation drawable, the footer is removed instead of showing a static
				// image.
				listView.removeFooterView(foot);	// 没有加载动画就直接移除
			}
		}
	}

	class CancelExitListener implements APP.OnDialogCancelListener {
		
		@Override
		public void onCancel(Object param) {
			// The fail code is reported before the activity is finished.
			finishWithFailCode(2);
			getActivity().finish();
		}
	}
	
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField = null;
		/**
		 * The reflected Field is cached. After one success, later calls return true without
		 * reflection. A failure leaves it null, so the next call tries again.
		 */
		static boolean loadVipState() {
			if (buttonBrightnessField == null) {
				try {
					buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}
		
		static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
			// With no resolved field this is a no-op.
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(params, brightness);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadAvatar(final ImageView writeIcon, String url)
	{
		// The default avatar is shown first and stays if loading fails or is skipped.
		writeIcon.setImageResource(R.drawable.idea_default_avatar);
		final String pathStr = PATH.getUsrHeadPicPath(url);
		writeIcon.setTag(R.id.bitmap_str_key, pathStr);
		// The network fetch runs only when the account has a non-empty avatar.
		if (!StringUtil.isEmpty(Account.getInstance().getAvatar()))
			VolleyLoader.getInstance().get(url, pathStr, new ImageListener() {

				@Override
				public void onErrorResponse(ErrorVolley error) {
				}

				@Override
				public void onResponse(ImageContainer response,
						boolean isImmediate) {
					// Comparing the cache key with the view's tag drops a response meant for an
					// earlier URL when the ImageView was reused.
					if (!BitmapUtil.isEmpty(response.mBitmap)
							&& response.mCacheKey
									.equals(writeIcon.getTag(R.id.bitmap_str_key)))
						writeIcon.setImageBitmap(response.mBitmap);
				}
			});
	}
}
