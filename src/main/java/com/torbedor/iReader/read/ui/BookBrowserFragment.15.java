package com.torbedor.iReader.read.ui;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DRMTimeStampCallback;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.PageState;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.report.report.ReportField;
import com.torbedor.report.ReportManager;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.adThird.GdtActionTracker;
import chapfee.ChapFeeTracer;
import chapfee.ReportSwitch;
import epub.task.ChapPackDownloader;
import epub.task.ChapPackTaskManager;
import epub.task.ChapterTokenProvider;
import taskobserver.ChapPackDownloadCallback;
import taskobserver.ObservableTask;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{

	public static boolean sEnabled;
	private String mExtraInfo;
	private String mExtraTag;
	private HighLighter highLighter;
	private TtsController ttsController;
	private GalleryManager galleryManager;
	private IdeaManager ideaManager;
	private ChapterChangeListener actionObserver;
	private boolean isAutoScrolling2;
	private int lastChapIndex;
	private JNIDividePageCallback mDividePageCallback;
	private JNINavigationCallback mNavigationCallback;
	private ViewHighLight viewHighLight;
	private LayoutInflater layoutInflater;
	private WindowCustomBackgroundTheme mBackgroundThemeWindow;
	private AbsWindow mCurrentWindow;
	private ReaderController mReaderController;
	private GuideHelper guideHelper;
	private String mExtraName;
	private CloudNoteRsp cloudNoteRsp;
	private SystemBarTintManager systemBarTintManager;
	private Random mRandom;
	private Activity_BookBrowser_TXT mActivity;
	private IReadWidget readWidget;
	private IAdView mBannerAd;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public BookModel book;
	public String bookPath;
	private boolean mPendingFlag;
	private boolean isChapPackShown;
	private Rect mHighLightRect;
	private boolean mFirstShow = true;
	private PageState mPageState = new PageState();
	public String extraText = "";

	private boolean hasReportedError;
	private ReadTask bookTask, bookStatsTask;
	private boolean bookReady;
	private String chapterToken;
	private int mPageCount = 0;

	private int currentChapterId = -1;
	private int lastChapterId = -1;

	private final void openBookWithDrmToken(final int bookId, final int chapterId, final boolean isLoadInLast)
	{
		if (bookReady)
		{
			// Reset per request; the cancel listener sets it so that a user cancel suppresses the
			// error report further down.
			hasReportedError = false;
			showProgressDialog(getResources().getString(com.vellelor.iReader.shiguang.R.string.opening_tip), new ChapPackDownloader.ChapterFeeCancelListener()
			{
				@Override
				public void onCancel(Object ob)
				{
					// 用户取消后不再上报错误
					hasReportedError = true;
					super.onCancel(ob);
				}
			}, null);
		}
		book.getBookItem().mBookID = bookId;

		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
		{
			hideProgressDialog();
			finishWithFailCode(6);
			getHandler().sendEmptyMessage(405);
		} else
		{
			// For cloud books a repeat request for the same chapter that already got a token means
			// the token did not help, so the open is failed instead of looping; other books use
			// isAutoScrolling2 as the same one-shot guard.
			boolean isLoadInLastTime = (isCloudBook() ? lastChapIndex == chapterId : isAutoScrolling2);
			if (isLoadInLastTime)
			{
				hideProgressDialog();
				finishWithFailCode(8);
				getHandler().sendEmptyMessage(405);

				if (ReportSwitch.isOpen(this.bookPath))
				{
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					map.put("book_id", String.valueOf(bookId));
					map.put("bookPath", this.bookPath);

					ZLError e = null;
					if (isCloudBook())
					{
						e = layoutCore.getLastError();
						map.put("serialized_epub_mark", String.valueOf(1));
						map.put("chapter_id", String.valueOf(chapterId));
					} else
					{
						e = layoutCore.getOpenError();
					}
					if (e != null)
					{
						map.put("scene_reason_code", String.valueOf(e.code));
						String msg = e.toString();
						if (isCloudBook())
						{
							String getLastError = (e == null ? "" : e.toString());
							String getOpenError = (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
							msg = "getLastError=" + getLastError + " ; getOpenError=" + getOpenError + " ; " + this.chapterToken;
						}
						map.put("error_msg", msg);
					}
					map.put("scene_reason", String.valueOf(3));
					map.put("isOpenBook", this.bookReady ? "0" : "1");
					// Same routing as the token path: fee tracer when the book is already open,
					// open-book report otherwise.
					if (this.bookReady)
					{
						ChapFeeTracer.getInstance().report(map);
					} else
					{
						ReportManager.report(ReportField.OPEN_BOOK, map);
					}
				}
			} else
			{
				ChapFeeTracer.getInstance().trace(
						"chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);

				ChapterTokenProvider rchapterTask = new ChapterTokenProvider(
						bookId, chapterId, isLoadInLast
				);
				ChapPackTaskManager.getInstance().addTask(rchapterTask, new ChapPackDownloadCallback()
				{
					@Override
					public void onTaskResult(ObservableTask observable, boolean taskFinish, Object data)
					{
						hideProgressDialog();

						if (taskFinish)
						{
							try
							{
								if (isCloudBook())
								{
									// Recording the chapter here is what lets the next request for
									// the same chapter be treated as a failed retry rather than
									// fetched again.
									lastChapIndex = chapterId;

									if (bookReady)
									{
										chapterToken = "onJNIEventDRMTokenInner,chapterId=" + chapterId;

										notifyDownloadFinished(bookId, chapterId, true);

									} else
									{
										onBookOpened(chapterId);
									}
								} else
								{
									// Marks that a token was already fetched once, so a second
									// token request for a non-cloud book fails instead of
									// repeating.
									isAutoScrolling2 = true;

									getHandler().sendEmptyMessage(410);
								}

							} catch (Exception e)
							{
								e.printStackTrace();
								getHandler().sendEmptyMessage(405);
							}

						} else
						{
							if (data instanceof DrmResultInfo)
							{
								DrmResultInfo drmResultInfo = (DrmResultInfo) data;
								// Code 20708 goes to handleDrmError instead of the generic failure
								// path and report.
								if (20708 == drmResultInfo.code)
								{
									handleDrmError(drmResultInfo);
								} else
								{
									failOpenWithMessage(drmResultInfo.code, drmResultInfo.msg);

									getHandler().sendEmptyMessage(405);

									// A user cancel and the codes -9527, 20706, 20707 and 20704
									// are not reported.
									if (!hasReportedError &&
											ReportSwitch.isOpen(bookPath)
											&& drmResultInfo.code != -9527
											&& drmResultInfo.code != 20706
											&& drmResultInfo.code != 20707
											&& drmResultInfo.code != 20704
											)
									{
										// 错误信息上报
										ArrayMap<String, String> map = new ArrayMap<String, String>();
										map.put("book_id", getBookId3());

										if (isCloudBook())
										{
											map.put("serialized_epub_mark", String.valueOf(1));
											map.put("chapter_id", String.valueOf(chapterId));
										}

										map.put("bookPath", bookPath);

										map.put("scene_reason_code", String.valueOf(drmResultInfo.code));
										map.put("error_msg", drmResultInfo.msg);
										map.put("scene_reason", String.valueOf(2));

										map.put("isOpenBook", bookReady ? "0" : "1");

										// 书籍已打开时，转到费用错误上报
										if (bookReady)
										{
											ChapFeeTracer.getInstance().report(map);
										} else
										{
											ReportManager.report(ReportField.OPEN_BOOK, map);
										}
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Applies the DRM time: the given timestamp first, then the phone clock in seconds if that is
	 * empty or rejected. Returns true when either call returns 0; on failure it fails the open
	 * with code 7, sends 406 and reports.
	 */
	private boolean checkDrmTimeStamp(String timStamp, String msg)
	{
		String errInfo = "";
		int resultCode = -1;
		// 1 时间戳设置
		if (!StringUtil.isEmpty(timStamp))
		{
			resultCode = core.setMemTime(timStamp);
			if (resultCode != 0)
			{
				errInfo += "setMemTime=" + resultCode + ",timeStamp=" + timStamp;
			}
		}
		// 2 设置失败时，尝试使用手机系统时间
		if (resultCode != 0)
		{
			long curtTime = System.currentTimeMillis() / 1000;
			resultCode = core.setPhoneCurtTime(curtTime);
			if (resultCode != 0)
			{
				errInfo += " ; setPhoneCurtTime=" + resultCode + ",curTime=" + curtTime;
			}
		}
		// 3 任一设置成功则校验通过，否则报错
		if (resultCode == 0)
		{
			if (isCloudBook())
			{
				// An already open cloud book needs no reopen; only the first open is retried.
				if (!bookReady)
				{
					reopenBook();
				}

			} else
			{
				getHandler().sendEmptyMessage(410);
			}

		} else
		{
			finishWithFailCode(7);

			getHandler().sendEmptyMessage(406);

			// The stored service time is added to the report to help compare it with the values
			// that failed.
			errInfo += " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + msg;

			// 错误信息上报
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("book_id", getBookId3());
			map.put("bookPath", this.bookPath);

			map.put("error_msg", errInfo);
			map.put("scene_reason", String.valueOf(8));
			map.put("isOpenBook", this.bookReady  ? "0" : "1");
			// 如果 书籍已经打开了，错误 转化到 费用错误上报
			if (this.bookReady)
			{
				ChapFeeTracer.getInstance().report(map);

			} else
			{
				ReportManager.report(ReportField.OPEN_BOOK, map);

			}
		}
		return resultCode == 0;
	}


	/**
	 * Set only from the result of a server timestamp check; once true, another sync request fails
	 * at once instead of asking the server again.
	 */
	private boolean mDrmTimeStampSynced;

	private final void syncDrmTimeStamp()
	{
		LOG.E("LOG", "down DRM TimeStamp");
		// Without a network the phone clock is the only source, so the check runs with no
		// timestamp.
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
		{
			checkDrmTimeStamp(null, "NET_TYPE_INVALID=true");
		} else
		{
			if (mDrmTimeStampSynced)
			{
				finishWithFailCode(7);

				getHandler().sendEmptyMessage(406);
			} else
			{
				DRMHelper mHelper = new DRMHelper();
				mHelper.setCallback(new DRMTimeStampCallback()
				{
					@Override
					public void onError(final String msg)
					{
						// DRM callbacks may arrive off the main thread; the check touches views
						// and the handler, so it is posted to the UI thread.
						IreaderApplication.getInstance().runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// An empty error message makes no check at all, so nothing is
								// reported and no failure message is sent.
								if (!TextUtils.isEmpty(msg))
								{
									// The message is cut to 500 characters to keep the report
									// small.
									checkDrmTimeStamp(null, "onError=" + (msg.length() > 500 ? msg.substring(0, 500) : msg));
								}
							}
						});
					}

					@Override
					public void onComplete(final String ts)
					{
						IreaderApplication.getInstance().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mDrmTimeStampSynced = checkDrmTimeStamp(ts, "onComplete");
							}
						});
					}
				});
				mHelper.requestTimeStamp();
			}
		}
	}

	private BookHighLight bookHighLight;

	private final void onHighLightClick(int styleId)
	{

		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
		bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(styleId);
		// The menu is shown only when both the stored highlight and its on-screen rect are known.
		if ((bookHighLight != null) && (mHighLightRect != null))
		{
			TwoPointF tPointF = new TwoPointF();
			tPointF.mPoint1 = new PointF(mHighLightRect.left, mHighLightRect.top);
			tPointF.mPoint2 = new PointF(mHighLightRect.right, mHighLightRect.bottom);
			showHighlightMenu(tPointF, true, true);
		}
	}


	private final void showHighLightAt(int actionId, int markType, int chapterId, Rect actionRect)
	{
		showIdeaPopup(actionRect, true, actionId, chapterId, markType);
	}

	private final void showHighLightView()
	{
		// Cleared so the new view starts with no highlight selected.
		bookHighLight = null;
		viewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter,
				layoutCore, true, bookView.getMeasuredWidth(),
				bookView.getMeasuredHeight());
		ViewGroup parent = (ViewGroup) bookView.getParent();
		// -1, -1 is MATCH_PARENT, so the overlay covers the whole parent of bookView.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -1);
		if (parent != null)
		{
			parent.addView(viewHighLight, lp);
			viewHighLight.invalidate();
		}
	}

	private final void hideHighLightView()
	{
		if (viewHighLight != null)
		{
			ViewGroup parent = (ViewGroup) viewHighLight.getParent();
			if (parent != null)
			{
				parent.removeView(viewHighLight);
			}
			mControl.dissmiss(900000003);
		}
		// Cleared even when there was no view, so a later call is harmless.
		viewHighLight = null;
	}

	private final void logVisibilityChange(boolean visible)
	{
		LOG.E("LOG", "setVisibility:" + visible);
	}

	private final void incrementScrollLongCount()
	{
		int scrollLongTip = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);

		// The count stops being stored after it reaches 3, so the stored value never goes above 3.
		if (++scrollLongTip <= 3)
		{
			SPHelperTemp.getInstance().setInt("SCROLL_LONG", scrollLongTip);
		}
	}

	private final void onLayoutFinished()
	{
		layoutCore.onRefreshInfobar();

		if (book.needCheckFont())
		{
			String[] _faces = layoutCore.getUnSupportFonts();
			// Name fixing runs before the null check, so the array is passed on as is, even when
			// null.
			TypefaceManager.getInstance().fixZYFontName(_faces);
			if (_faces != null)
			{
				for (int i = 0; i < _faces.length; i++)
				{
					LOG.E("LOG", "unsp font:" + _faces[i]);
				}
			}

			showLostFontsTip(_faces);
		}
		if (mDividePageCallback != null)
		{
			mDividePageCallback.onEnd();
		}
	}

	private final void onLayoutStarted()
	{
		if (mDividePageCallback != null)
		{
			mDividePageCallback.onStart();
		}
	}

	private final void onLayoutProgress(int percent)
	{
		if (mDividePageCallback != null)
		{
			mDividePageCallback.onChange(percent);
		}
	}

	/**
	 * 广告刷新
	 */
	private void countAdRefresh()
	{
		mPageCount++;

		if (mRandom == null)
		{
			mRandom = new Random();
		}

		// 每翻 3~8 页刷新一次广告
		if (mPageCount >= mRandom.nextInt(6) + 3)
		{
			mPageCount = 0;
			if (mBannerAd != null)
			{
				mBannerAd.loadAd();
			}
		}
	}

	private final void onPageNavigated(boolean isLastPage)
	{
		countAdRefresh();
		// Once a last page has been seen the flag stays set.
		isChapPackShown |= isLastPage;
		if (mNavigationCallback != null)
		{
			mNavigationCallback.onNavigationSuccess();
		}

		if (ttsController.isActive())
		{
			ttsController.onPageChange();
		}
		if (galleryManager != null)
		{
			galleryManager.onPageChanged();
		}

		if (book instanceof SerializedEpubBook)
		{
			((SerializedEpubBook) book).onPageChanged();
		}

		// The core chapter index is 0-based and currentChapterId is 1-based, hence the + 1; for
		// example core index 4 is chapter 5.
		if (currentChapterId != layoutCore.getChapIndexCur() + 1)
		{
			countChapterAds();

			currentChapterId = layoutCore.getChapIndexCur() + 1;

			ideaManager.loadChapterIdeas(currentChapterId, actionObserver);

			if (readWidget != null)
			{
				readWidget.refresh(getChapterId());
			}
		}
		int dbIndex = book.getChapterIndex();
		if (lastChapterId != dbIndex)
		{
			// lastChapIndex is the 1-based chapter whose token was fetched; once reading leaves
			// that chapter it is reset to -1 so a later request for it is not taken as a failed
			// retry.
			if (lastChapIndex > -1)
			{
				if (lastChapIndex != dbIndex + 1)
				{
					lastChapIndex = -1;
				}
			}

			lastChapterId = dbIndex;
			setReadChapter(lastChapterId);
		}

		// Chapter changes while TTS is playing are counted by the stats task instead of the
		// reading task.
		if (ttsController != null && ttsController.isPlaying())
		{
			bookStatsTask.onChapterChange(String.valueOf(getCurrentChapterId2()));
		} else
		{
			bookTask.onChapterChange(String.valueOf(getCurrentChapterId2()));
		}

		//对于章节插页的处理
		if (layoutCore.isHtmlFeePageCur())
		{
			Map<String, String> data = new ArrayMap<>();
			data.put("page_type", "reading");
			data.put("page_name", String.valueOf(book.getBookItem().mName));
			data.put("page_key", String.valueOf(book.getBookItem().mBookID));
			data.put("cli_res_type", "show");
			data.put("block_type", "inset_page");
			data.put("block_name", "章节插页");
			BEvent.showEvent(data, true, null);
		}

		if (mPresenter != null && chapterEndAdView != null)
		{
			mPresenter.onAdViewShow(chapterEndAdView);
		}
	}

	private int mAdChapterCounter;

	private void countChapterAds()
	{
		mAdChapterCounter++;
		// One view-content event is logged for every 10 chapter changes, then the counter starts
		// again.
		if (mAdChapterCounter >= 10)
		{
			mAdChapterCounter = 0;
			GdtActionTracker.logViewContent();
		}
	}


	class BundleKeys
	{

		final static String callbackKey = "callback";

		final static String beforeCloseKey = "before_close";

		final static String locationKey = "location";

		final static String dataKey = "data";
	}


	private IAdView chapterEndAdView;
	public final static String DICT_DIR = "dict";
	public final static String DICT_FILE_NAME = "dict.utf8.xdb";

	/**
	 * Holds the fragment weakly so that IdeaManager keeping the listener does not keep a closed
	 * fragment alive.
	 */
	private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener
	{

		private WeakReference<BookBrowserFragment> fragmentRef;

		public ChapterChangeListener(BookBrowserFragment s)
		{
			this.fragmentRef = new WeakReference<BookBrowserFragment>(s);
		}

		@Override
		public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> ids)
		{
			if (fragmentRef != null
					&& fragmentRef.get() != null
					&& fragmentRef.get().layoutCore != null
					&& ids.contains(fragmentRef.get().currentChapterId))
			{
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().scheduleRefresh();
			}
		}
	}

	// 通过反射访问 WindowManager.LayoutParams 的 buttonBrightness 字段
	static class ButtonBrightnessHelper
	{

		/**
		 * Looks the field up once and caches it; returns false when it cannot be found, and then
		 * setButtonBrightness does nothing.
		 */
		static boolean loadVipState()
		{
			if (buttonBrightnessField == null)
			{
				try
				{
					Class<?> lpCls = Class.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = lpCls.getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}

		private static Field buttonBrightnessField;

		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value)
		{
			if (buttonBrightnessField != null)
			{

				try
				{
					buttonBrightnessField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	class CancelExitListener implements APP.OnDialogCancelListener
	{

		@Override
		public void onCancel(Object param)
		{
			// Cancelling marks the open as failed with code 2 and closes the activity.
			BookBrowserFragment.this.finishWithFailCode(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	public boolean isBookOpened;

}
