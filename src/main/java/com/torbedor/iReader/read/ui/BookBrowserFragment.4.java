package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.report.ReportField;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Reading fragment that connects the layout core with the reader UI.
 */
public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter>
		implements JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

	public static boolean sEnabled;

	public static final String DICT_DIR = "dict";
	public static final String DICT_FILE_NAME = "dict.utf8.xdb";

	public static boolean flagC = false;

	private boolean isAutoFlipping;
	private boolean isChapFeeRetry;
	private String selectedText;
	private String bookId;
	private boolean isChapPackShown;
	private boolean isChapterLoading;
	private HighLighter highLighter;
	private com.torbedor.iReader.read.Tts.TtsController ttsController;
	private ReadMenuHelper readMenuHelper;
	private BookLinkHandler feeJumper;
	private GalleryManager galleryManager;
	private boolean hasPendingSelection;
	private ReadMenu_Bar readMenuBar;
	private int adHeight;
	private com.torbedor.iReader.idea.IdeaManager ideaManager;
	private View.OnKeyListener keyListener;
	private ReadPageHelper readPageHelper;
	private ReadViewController readViewController;
	private ViewHighLight viewHighLight;
	private NightShadowBookBrowserFrameLayout frameLayout;
	private readad.AdLayoutHelper adLayoutHelper;
	private LayoutInflater inflater;
	private String ideaContent;
	private String ideaDigest;
	private WindowBase currentWindow;
	private WindowCustomBackgroundTheme customThemeWindow;
	private AbsWindow absWindow;
	private BookCityHelper bookCityHelper;
	private com.torbedor.iReader.guide.GuideHelper guideHelper;
	private String feeUrl;
	public boolean isRefreshNeeded;
	private int bottomOffset;
	private boolean bookReady;
	private boolean needReopen;
	private boolean isChapPackPending;
	private com.torbedor.iReader.plugin.DictPlugin dictPlugin;
	private int needChapCount;
	private Activity_BookBrowser_TXT hostActivity;
	private View contentView;
	private IReadWidget readWidget;
	private FrameLayout adContainer;
	private String adSource;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public com.torbedor.iReader.read.Book.BookModel book;
	public String bookPath;
	private boolean isAdInitialized;
	private long startTime;
	private long endTime;
	private boolean isAutoScrolling;
	private boolean isAutoTurnPage;
	private int pendingChapId;
	private float brightnessValue;
	private boolean isGalleryAnimating;
	private Rect mHighLightRect;
	private BookHighLight bookHighLight;
	private long lastTouchTime;
	private int contentWidth = -1;
	private int contentHeight = -1;
	private Time time = new Time();
	public MotionEvent touchEvent = null;
	private boolean isDragging = false;
	public String extraText = "";
	private ArrayMap<String, String> chapExtraMap = new ArrayMap<>();
	private boolean isTokenRequested = false;
	private boolean isChapDownloading = false;
	private int mLastLaunchedId = -1;
	private int[] diffScreenPadding = { 0, 0, 0, 0 };
	private int downloadChapId = -1;

	/**
	 * Holds the fragment weakly so the idea manager never keeps a closed reader alive.
	 */
	private static class IdeaChangeListener implements com.torbedor.iReader.idea.IdeaManager.OnIdeaChangedListener {
		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onIdeaChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
			// Reloads only when the changed chapters include the current one, because other
			// chapters are laid out again when they are opened.
			if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null
					&& chapterIds.contains(fragmentRef.get().currentChapterId)) {
				// The config change must be applied before the idea view refreshes, so the refresh
				// draws the newly laid-out page.
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().refreshIdeaView();
			}
		}
	}

	class JsonKeys {
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	/**
	 * Reflective access to WindowManager.LayoutParams#buttonBrightness.
	 */
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		/**
		 * Looks the field up once and caches it. It returns true when the field is available, and
		 * false when it is absent on this platform.
		 */
		static boolean init() {
			boolean available = true;
			if (buttonBrightnessField == null) {
				try {
					buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return available;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				available = false;
			}
			return available;
		}

		/**
		 * Does nothing when init() failed or was never called, so callers may use it without
		 * checking.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancelling the chapter download dialog removes the task, stops auto scroll and tells the
	 * core the download failed, so the core does not wait on a chapter that will never arrive.
	 */
	class ChapDownloadCancelListener implements APP.OnDialogCancelListener {
		@Override
		public void onCancel(Object param) {
			com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().removeTask((String) param);
			BookBrowserFragment.this.layoutCore.onStopAutoScroll();
			BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
		}
	}

	/**
	 * Cancelling this dialog exits the reader. The exit is recorded before finish() so the record
	 * still runs while the activity is alive.
	 */
	class ExitCancelListener implements APP.OnDialogCancelListener {
		@Override
		public void onCancel(Object param) {
			BookBrowserFragment.this.recordExit(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	/**
	 * Message handler for all async events (chapter download, ad events, gallery, etc.).
	 *
	 * @param msg the Android message
	 * @return true if the message was handled
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// This stays true unless the default branch runs. Unhandled codes are passed on to the
		// base class.
		boolean handled = true;
		switch (msg.what) {
		case -119:
			APP.hideProgressDialog();
			APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_page_load_error));
			// Closes the reader only while the initial chapter download is in flight and no cloud
			// book is open yet. Otherwise the toast alone reports the failure.
			if (isChapDownloading) {
				isChapDownloading = false;
				// A value of -1 means no chapter launch is pending. Case 413 returns early while
				// this is below 1.
				mLastLaunchedId = -1;
				if (!isCloudBook() || !bookReady) {
					finish();
				}
				return true;
			}
			break;
		case -114:
			book.getBookItem().mBookOverStatus = (Integer) msg.obj;
			layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
			break;
		case 111:
			try {
				if (isCloudBook()) {
					String chapPathName = (String) msg.obj;
					if (!StringUtil.isEmpty(chapPathName) && FILE.isExist(chapPathName)) {
						layoutCore.notifyDownLoadChapFinish(true);
					} else if (!bookReady) {
						failOpenWithDetail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
						finish();
					} else {
						layoutCore.onStopAutoScroll();
						layoutCore.notifyDownLoadChapFinish(false);
					}
				} else {
					int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
					// Results for chapters other than the one the user is waiting for are ignored,
					// so background downloads cannot append pages out of order.
					if (chapId != this.pendingChapId) {
						break;
					}
					// The pending id is cleared before the append, so a repeated finish message
					// for the same chapter is skipped.
					this.pendingChapId = -1;
					String chapFile = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
					LOG.E("LOG", "append chap:" + chapFile);
					ZLError error = new ZLError();
					boolean appendChapResult = layoutCore.appendChap(chapFile, book.getBookItem().mType, error);
					layoutCore.notifyDownLoadChapFinish(appendChapResult);
					// Error code 205 is excluded from open-book reports.
					if (feetrace.OpenBookReportChecker.isReportable(bookPath) && !appendChapResult && error.code != 205) {
						ArrayMap<String, String> originReportData = new ArrayMap<>();
						originReportData.put("book_id", getReportBookId());
						originReportData.put("bookPath", bookPath);
						String reportPath = chapFile;
						// If a file with a .error suffix sits next to the chapter, that file's
						// path is reported instead of the plain chapter path.
						if (FILE.isExist(reportPath + ".error")) {
							reportPath = reportPath + ".error";
						}
						originReportData.put("chapPath", reportPath);
						originReportData.put("scene_reason_code", String.valueOf(error.code));
						originReportData.put("error_msg",
								"on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
						originReportData.put("scene_reason", String.valueOf(4));
						com.torbedor.report.Reporter.report(ReportField.OPEN_BOOK, originReportData);
					}
				}
				// Runs for both cloud and local books after any outcome, so a fee or preview page
				// shown for the chapter is rebuilt. Exceptions above are swallowed so the progress
				// dialog below still hides.
				reloadChapterHtml(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideProgressDialog();
			break;
		case 112: {
			int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
			// Only a failure of the awaited chapter shows a toast and clears the pending id. A
			// failure of any other chapter posts 118 instead.
			if (chapId == this.pendingChapId) {
				hideProgressDialog();
				APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail));
				this.pendingChapId = -1;
			} else {
				APP.sendEmptyMessage(118);
			}
			// The core is told of the failure in both branches, so it never blocks waiting on the
			// chapter.
			layoutCore.notifyDownLoadChapFinish(false);
		} break;
		case 113:
			showCatalogAndNotes(true);
			hideProgressDialog();
			break;
		case 114:
			hideProgressDialog();
			APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.refresh_tip_error));
			break;
		case 117:
		// These codes are accepted as handled but need no action here, which keeps them away from
		// the base class.
		case 118:
		case 363:
		case 450:
		case 1000:
		case 90039:
		case 90040:
		case 90059:
		case 90060:
			break;
		case 119:
			hideProgressDialog();
			APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.pack_accept_fail));
			break;
		case 121: {
			DOWNLOAD_INFO downInfor = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
			// Progress is shown only for a tracked chapter whose file path ends with
			// "bookId/c-<id>.zycp", whose size is over 150000 bytes and whose status is 1 or 4.
			if (downloadChapId > 0) {
				String chapTag = bookId + "/c-" + downloadChapId + ".zycp";
				if (downInfor != null && !TextUtils.isEmpty(downInfor.filePathName)
						&& downInfor.filePathName.endsWith(chapTag) && downInfor.fileTotalSize > 150000
						&& (downInfor.downloadStatus == 1 || downInfor.downloadStatus == 4)) {
					// The percentage divides by fileTotalSize / 100. For example, 90000 of 200000
					// bytes gives 90000 / 2000 = 45%. Sizes above 150000 keep the divisor above
					// zero.
					APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
							+ downInfor.fileCurrSize / (downInfor.fileTotalSize / 100) + "% ");
				}
			}
			if (readMenuHelper != null && downInfor != null) {
				readMenuHelper.updateDownload(downInfor.filePathName);
			}
		} break;
		case 122:
			if (readMenuHelper != null) {
				readMenuHelper.onDownloadEnd();
			}
			break;
		case 123:
			APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
					+ getResources().getString(com.vellelor.iReader.shiguang.R.string.download_complete));
			break;
		case 124:
			if (readMenuHelper != null) {
				readMenuHelper.updateDownload((String) msg.obj);
			}
			break;
		case 141:
			if (canUpdateCatalog()) {
				refreshCatalog();
				if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
					layoutCore.setCatalogUpdated();
				}
			}
			break;
		case 250:
			hideProgressDialog();
			APP.showToast(getResources().getString(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail));
			this.pendingChapId = -1;
			break;
		case 300:
			layoutCore.onRefreshPage(false);
			break;
		case 309:
			if (highLighter != null && book != null) {
				highLighter.setBookMarks(book.getBookMarks());
			}
			break;
		case 361:
			com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().download(msg.arg1, msg.arg2, 1);
			break;
		case 362: {
			// A net type of -1 means there is no connection, so no download is started.
			if (Device.getNetType() == -1) {
				APP.showToast(com.vellelor.iReader.shiguang.R.string.chapter_accept_fail);
				return true;
			}
			int bookID = book.getBookItem().mBookID;
			int chapID = (Integer) msg.obj;
			PATH.getChapPathName(bookID, chapID);
			// Set before the download starts, so the finish message (111) or failure message (112)
			// can match it.
			this.pendingChapId = chapID;
			// Other tasks for this book are stopped and any old task for this chapter is removed,
			// so the requested chapter downloads first and from scratch.
			com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().stopBookTasks(bookID, 1);
			com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().removeTask(PATH.getChapPathName(bookID, chapID));
			String taskId = com.torbedor.iReader.core.ebk3.EbkDownloader.getInstance().download(bookID, chapID, 0);
			showProgressDialog(APP.getString(com.vellelor.iReader.shiguang.R.string.tip_book_chap_loading),
					new ChapDownloadCancelListener(), taskId);
		} break;
		case 405:
			hideProgressDialog();
			// Once a cloud book is open, a failure leaves the reader open. Before that, it closes
			// the reader.
			if (isCloudBook() && bookReady) {
				break;
			}
			finish();
			break;
		case 406:
			hideProgressDialog();
			if (isCloudBook() && bookReady) {
				break;
			}
			finish();
			break;
		case 410:
			book.refresh();
			break;
		case 411:
			layoutCore.reloadChapterPatchItem(false);
			refreshIdeaView();
			break;
		case 413:
			// Checked first so no token request or fee jump starts while the screen is closing.
			if (isFinishing()) {
				return true;
			}
			if (book != null && book.getBookItem() != null) {
				isChapDownloading = true;
				isTokenRequested = true;
				int tmpBookId = book.getBookItem().mBookID;
				if (isCloudBook()) {
					// A cloud book without a launched chapter id (below 1) has nothing to request
					// a fee for.
					if (mLastLaunchedId < 1) {
						return true;
					}
					APP.showProgressDialog(APP.getString(com.vellelor.iReader.shiguang.R.string.loading_order),
							new serialepub.ChapFeeManager.CancelListener() {
						@Override
						public void onCancel(Object param) {
							super.onCancel(param);
							if (!BookBrowserFragment.this.bookReady) {
								BookBrowserFragment.this.finish();
							}
						}
					}, null);
					feetrace.ChapFeeTracer.getInstance().append("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + tmpBookId + ",chapter=" + mLastLaunchedId);
					serialepub.ChapFeeManager.getInstance().requestChapFee(tmpBookId, mLastLaunchedId, new taskevent.TaskObserver() {
						@Override
						public void onTaskFinish(taskevent.TaskObservable observable, boolean taskFinish, Object data) {
							APP.hideProgressDialog();
							if (!BookBrowserFragment.this.bookReady) {
								// Reopening only when the book never opened lets the fee result
								// retry the first open. An open book is left as it is.
								BookBrowserFragment.this.reopenBook();
							}
						}
					}, false);
					break;
				}
				// A non-cloud book is sent through the link handler with its book id to get a
				// token.
				String strUrl = "iReaderEpub://book?bookid=" + tmpBookId;
				feeJumper.jump(getActivity(), book, strUrl);
				break;
			}
			// Reached only when no book is loaded. It is handled as a no-op.
			return true;
		case 451: {
			Intent restReminderIntent = new Intent();
			restReminderIntent.setClass(getActivity(), Activity_RestMinder.class);
			if (book != null && book.getBookItem() != null) {
				restReminderIntent.putExtra("bname", book.getBookItem().mName);
				restReminderIntent.putExtra("bid", book.getBookItem().mBookID);
			}
			startActivity(restReminderIntent);
			// Old reminders are removed before a new one is posted, so only one rest reminder is
			// ever queued.
			getHandler().removeMessages(451);
			long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
			if (rstTime > 0L) {
				// mRestMindTime is in minutes. For example, 30 gives a delay of 60000 × 30 =
				// 1800000 ms. A value of 0 or less turns the reminder off.
				getHandler().sendEmptyMessageDelayed(451, 60000L * rstTime);
			}
		} break;
		case 454:
			com.torbedor.iReader.adThird.ThirdAdManager.onReadTime();
			scheduleIdleTimer();
			break;
		case 456:
			// The flag makes the report run once for each fragment instance.
			if (!isAdInitialized) {
				com.torbedor.iReader.adThird.ThirdAdReporter.report();
				isAdInitialized = true;
			}
			break;
		case 600:
			com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager.getInstance().setListener(bookCityListener);
			// A fee screen is not shown over a stopped or disabled reader, unless TTS is running.
			// In that case the fee state is reset.
			if (!ttsController.isRunning() && (isStoped() || !bookView.isEnabled())) {
				com.torbedor.iReader.core.fee.FeeManager.getInstance().resetFee();
			} else {
				if (ttsController.isRunning()) {
					// Listening is turned off around stopSpeaking so the stop is not treated as a
					// user action by the TTS listeners. The same pattern appears at 90045.
					ttsController.setListenEnabled(false);
					ttsController.stopSpeaking();
					ttsController.setListenEnabled(true);
				}
				Intent feeIntent = new Intent(getActivity(), ActivityFee.class);
				feeIntent.putExtra("start_from", 1);
				startActivityForResult(feeIntent, 4096);
				// The book view stays disabled while the fee activity (request 4096) is open, so
				// touches cannot turn pages under it.
				bookView.setEnabled(false);
				if (readMenuHelper != null && readMenuHelper.menuView != null) {
					readMenuHelper.menuView.setEnabled(false);
				}
				Util.overridePendingTransition(getActivity(),
						com.vellelor.iReader.shiguang.R.anim.slide_in_bottom_500, 0);
			}
			APP.hideProgressDialog();
			break;
		case 607:
			isRefreshNeeded = true;
			break;
		case 627:
			if (TextUtils.isEmpty(feeUrl)) {
				return true;
			}
			if (Device.getNetType() == -1) {
				return true;
			}
			if (!isStoped() && bookView.isEnabled()) {
				Intent intent = new Intent(getActivity(), ActivityReFee.class);
				intent.putExtra("url", feeUrl);
				startActivityForResult(intent, 4097);
				bookView.setEnabled(false);
				Util.overridePendingTransition(getActivity(),
						com.vellelor.iReader.shiguang.R.anim.slide_in_bottom_500,
						0);
			} else {
				com.torbedor.iReader.core.fee.FeeManager.getInstance().resetFee();
			}
			APP.hideProgressDialog();
			break;
		case 1141:
			// Once the book is open, the dialog is hidden even when the screen is finishing.
			if (bookReady) {
				hideProgressDialog();
			}
			if (isFinishing()) {
				return true;
			}
			// A pending reopen takes priority over the serial catalog refresh.
			if (needReopen) {
				hideProgressDialog();
				reopenBook();
			} else if (bookReady) {
				if (isSerialBook()) {
					refreshCatalog();
					boolean isCompleted = ((com.torbedor.iReader.read.Book.SerialBook) book).isCompleted();
					if (book.getBookItem() != null) {
						// 1 marks the book as completed and 0 as ongoing. The same rule as case
						// -114 feeds setCatalogStatus.
						book.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
					}
					layoutCore.setCatalogStatus(isCompleted);
					layoutCore.setCatalogUpdated();
				}
				checkCloudProgress();
			}
			if (adLayoutHelper != null) {
				// The ad layout falls back to a size of 0 when the content view is not yet
				// created.
				adLayoutHelper.layout(mControl, book, layoutCore, this.configChanger.getRenderConfig(),
						contentView != null ? contentView.getWidth() : 0,
						contentView != null ? contentView.getHeight() : 0, bottomOffset);
			}
			break;
		case 2000: {
			if (msg.obj == null) {
				return true;
			}
			TwoPointF pt = (TwoPointF) msg.obj;
			showHighlightMenu(pt, false, false);
		} break;
		case 2001:
			if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
				// -36352 is the default highlight color used when none has been saved.
				int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
				try {
					book.addHighlight((String) null, color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				BEvent.event("ps_highlight_line");
				TaskMgr.getInstance().addFeatureTask(16);
			}
			clearSelection();
			break;
		case 2003:
			mControl.dissmiss(900000003);
			break;
		case 2006:
			if (isFinishing()) {
				return true;
			}
			// The core may already be gone when this message arrives late.
			if (layoutCore == null) {
				return true;
			}
			layoutCore.clearHighlightItems();
			book.onHighlightsCleared();
			// Leaving highlight mode needs both the window controller and an opened book.
			if (mControl != null && layoutCore.isBookOpened()) {
				exitHighlightMode(true);
			}
			if (ideaManager != null) {
				ideaManager.clearCache();
			}
			checkCloudProgress();
			break;
		case 7007:
			if (viewHighLight != null && msg.obj != null && msg.obj instanceof TwoPointF) {
				viewHighLight.setPoints((TwoPointF) msg.obj, msg.arg1);
			}
			break;
		case 7008:
			if (viewHighLight != null) {
				viewHighLight.invalidate();
			}
			break;
		case 7009:
			applyDisplayState(msg.arg1 == 1);
			break;
		case 8000:
			onEventBegin();
			break;
		case 8001:
			onEventEnd();
			break;
		case 10101:
			openLink((String) msg.obj, false, true);
			break;
		case 10102:
			openLink((String) msg.obj, true, false);
			break;
		case 90001:
			loadBookContent();
			break;
		case 90002:
			closeMenu();
			break;
		case 90003:
			exitReader(false);
			break;
		case 90004:
			try {
				reopenBook();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			break;
		case 90005:
			exitReader(true);
			break;
		case 90006:
			showFirstPageTip();
			break;
		case 90007:
			onReachPageEnd(false);
			break;
		case 90008:
			onReachPageEnd(true);
			break;
		case 90009:
			// The book has not opened yet and more than two chapter requests have been made, so
			// the open fails instead of looping on downloads.
			if (!bookReady && needChapCount > 2) {
				failOpenWithDetail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
				finish();
				break;
			}
			openChapter(msg.arg1, msg.arg2);
			break;
		case 90010:
			openChapterByScroll(msg.arg1, msg.arg2);
			break;
		case 90012:
		case 90013:
			openBookmarks(msg.arg1);
			break;
		case 90014:
			showAutoScrollWindow();
			break;
		case 90016:
			if (!isCloudBook()) {
				setBookIdAndPreload(msg.arg1);
			}
			break;
		case 90017:
			forceScreenOn();
			break;
		case 90018:
			stopAutoRead();
			break;
		case 90019:
			adjustAutoScrollSpeed(-1);
			break;
		case 90020:
			adjustAutoScrollSpeed(1);
			break;
		case 90022:
			stopAutoScroll();
			break;
		case 90023:
			onHighLightClick(msg.arg1);
			break;
		case 90024: {
			// The chapter index from the core is 0-based and is shifted to 1-based. A message with
			// no payload falls back to the current chapter.
			int clickPosition = msg.obj != null ? ((JNIMessageInts) msg.obj).x + 1 : layoutCore.getChapIndexCur() + 1;
			showHighLightAt(msg.arg1, msg.arg2, clickPosition, mHighLightRect);
		} break;
		case 90025:
			handleMessageAction((JNIMessageStrs) msg.obj, mHighLightRect);
			break;
		case 90026:
			handleJniMessage((JNIMessageStrs) msg.obj);
			break;
		case 90028:
			showAudioWindow((JNIMessageStrs) msg.obj, mHighLightRect);
			break;
		case 90029:
			showVideoWindow((JNIMessageStrs) msg.obj, mHighLightRect);
			break;
		case 90030:
			showImagePopup((JNIMessageStrs) msg.obj, msg.arg1, mHighLightRect, false);
			break;
		case 90031:
			showImagePopup((JNIMessageStrs) msg.obj, msg.arg1, mHighLightRect, true);
			break;
		case 90032:
			handleImageClick((JNIMessageStrs) msg.obj, mHighLightRect);
			break;
		case 90034:
			onLayoutProgress(msg.arg1);
			break;
		case 90035:
			onLayoutFinished();
			break;
		case 90036: {
			JNIMessageInts ints = (JNIMessageInts) msg.obj;
			setTouchRect(msg.arg1, msg.arg2, ints.x, ints.y);
		} break;
		case 90037:
			try {
				dismissPendingWindow();
				onPageNavigated(msg.arg1 == 1);
				if (readMenuBar != null && readMenuBar.isShown()) {
					readMenuBar.setResetButtonStatus(!book.getPosition().equals(book.getInitialPosition()));
				}
				if (readWidget != null) {
					readWidget.onPaging();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			break;
		case 90038:
			incrementScrollLongCount();
			break;
		case 90041:
			ttsController.stop(BID.TTSStopBy.notRecord, false);
			// The TTS timeout is reset to 0 before the window closes, so a closed panel keeps no
			// countdown.
			if (mControl.isShowing(900000004)) {
				AbsWindow ttsWindow = mControl.getWindow(900000004);
				if (ttsWindow != null && ttsWindow instanceof WindowReadTTS) {
					((WindowReadTTS) ttsWindow).setTTSTimeout(0);
				}
				mControl.dissmiss(900000004);
			}
			break;
		case 90042:
			ttsController.stop(BID.TTSStopBy.back, true);
			break;
		case 90043:
			ttsController.resumePlay();
			break;
		case 90044:
			ttsController.pausePlay();
			break;
		case 90045:
			ttsController.setListenEnabled(false);
			ttsController.stopSpeaking();
			ttsController.setListenEnabled(true);
			break;
		case 90046:
			ttsController.showPanel();
			break;
		case 90047:
			ttsController.restart(true);
			break;
		case 90048:
			dispatchTtsTouch((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
			break;
		case 90049:
			if (guideHelper != null && guideHelper.isShowing()) {
				guideHelper.dismiss();
			}
			if (mControl.isShowing(900000004)) {
				mControl.dissmiss(900000004);
			} else {
				showTtsWindow(0);
			}
			break;
		case 90050:
			openChapterByTts(msg.arg1, msg.arg2);
			break;
		case 90052:
			if (galleryManager != null) {
				galleryManager.show(mHighLightRect, 2, msg.arg2, msg.arg1, true);
			}
			break;
		case 90053:
			if (galleryManager != null) {
				galleryManager.show(mHighLightRect, 1, msg.arg2, msg.arg1, false);
			}
			break;
		case 90054:
			if (galleryManager != null) {
				galleryManager.show(mHighLightRect, 2, msg.arg2, msg.arg1, false);
			}
			break;
		case 90055:
			handleAdMessage((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
			break;
		case 90056:
		case 90058: {
			feetrace.ChapFeeTracer.getInstance().reset();
			String traceMsg = (msg.what == 90056) ? "chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" : "chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=";
			traceMsg = traceMsg + msg.arg1 + ",chapter=";
			// Cloud chapters are sent 1-based. For example, arg2 = 4 gives 5. Other books use the
			// value -9527 instead of a chapter.
			int chapterIdx = isCloudBook() ? msg.arg2 + 1 : -9527;
			feetrace.ChapFeeTracer.getInstance().append(traceMsg + chapterIdx);
			if (msg.what == 90056) {
				requestDrmToken(msg.arg1, chapterIdx);
			} else {
				refreshDrmToken(msg.arg1, chapterIdx);
			}
		} break;
		case 90057:
			hideProgressDialog();
			syncDrmTimeStamp();
			break;
		case 90062: {
			JNIMessageStrs extraMsg = (JNIMessageStrs) msg.obj;
			if (extraMsg != null) {
				chapExtraMap.put(extraMsg.str1, extraMsg.str2);
			}
		} break;
		case 90064:
			handleMessageClick((JNIMessageStrs) msg.obj, mHighLightRect);
			break;
		case 90065:
			handleAdAction((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
			break;
		case 90066: {
			ConfigMgr mgr = ConfigMgr.getInstance();
			mgr.load();
			RenderConfig config = mgr.getReadConfig().buildRenderConfig();
			// idea bottom width
			float dividerX = (contentWidth <= 0
					? DeviceInfor.DisplayWidth(getActivity())
					: contentWidth - APP.getResources().getDimensionPixelSize(com.vellelor.iReader.shiguang.R.dimen.txt_idea_bottom_width)) / 2;
			// The right edge is the left edge plus the bottom width. With the numbers above that
			// is 640.
			float spanRight = (float) (dividerX +
					APP.getResources().getDimensionPixelSize(com.vellelor.iReader.shiguang.R.dimen.txt_idea_bottom_width));
			// With no measured height, the display height is used, minus the status bar when the
			// system bar is shown.
			float spanBottom = (contentHeight <= 0)
					? (DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ?
					Util.getStatusBarHeight() : 0))
					: contentHeight;
			// The popup anchor spans the info bar at the bottom of the page.
			float spanTop = spanBottom - config.getInfoBarHeight();
			showIdeaPopup(new Rect((int) dividerX, (int) spanTop, (int) spanRight, (int) spanBottom),
					false, layoutCore.getChapIndexCur() + 1, 0, 0);
		} break;
		case 90067: {
			int resourceId = msg.arg1;
			int flag = msg.arg2;
			String resourceUrl = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + resourceId;
			String resourcePath = PATH.getSerializedEpubResPathName(resourceId, 0);
			serialepub.ResDownloadTask task = new serialepub.ResDownloadTask(resourceId, resourceUrl, resourcePath);
			serialepub.TaskExecutor.getInstance().execute(task, new taskevent.TaskObserver() {
				@Override
				public void onTaskFinish(taskevent.TaskObservable observableTask, boolean success, Object extras) {
					APP.hideProgressDialog();
					boolean renamed = success;
					String finalPath = "";
					String oldLogSnapshot = "";
					if (success) {
						// The downloaded file is renamed to a versioned path when the book is
						// open, when the file exists, or when public resources are not yet ready.
						// Otherwise the book is reopened.
						if (bookReady || FILE.isExist(resourcePath)
								|| !com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper.isPubResReady(resourceId)) {
							int version = core.getSerialEpubPubResVersion(resourcePath);
							finalPath = PATH.getSerializedEpubResPathName(resourceId, version);
							oldLogSnapshot = buildRenameLog(resourcePath, finalPath, true);
							renamed = FILE.rename(resourcePath, finalPath);
							if (!renamed) {
								// A failed rename still counts as success when the target already
								// exists, for example after an earlier download.
								renamed = FILE.isExist(finalPath);
							}
							if (renamed) {
								if (!bookReady) {
									reopenBook();
								} else {
									layoutCore.notifyDownLoadChapFinish(true);
								}
							}
						} else {
							reopenBook();
							return;
						}
					}
					// Before the book opens, a failed resource closes the reader and gives
					// diagnostics. After it opens, only the chapter load fails.
					if (!renamed) {
						if (!bookReady) {
							StringBuilder detail = new StringBuilder();
							detail.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
							detail.append(success);
							if (!success) {
								detail.append(" ; data=").append(extras == null ? "null" : extras.toString());
							} else {
								detail.append(" \uff1b ").append(Util.testWriteFile());
								detail.append(" \uff1b ").append(oldLogSnapshot);
								detail.append(" \uff1b ").append(buildRenameLog(resourcePath, finalPath, false));
							}
							detail.append("::");
							failOpenWithDetail(9, null, detail.toString());
							finish();
						} else {
							layoutCore.onStopAutoScroll();
							layoutCore.notifyDownLoadChapFinish(false);
						}
					}
				}
			});
		} break;
		case 90069:
			if (ttsController != null) {
				ttsController.stop(BID.TTSStopBy.notRecord, true);
				if (book.getChapterIndex() != msg.arg1) {
					layoutCore.onGotoChap(msg.arg1);
				}
			}
			break;
		case 90070:
			stopAutoScroll();
			if (book.getChapterIndex() != msg.arg1) {
				layoutCore.onNextPage(0, 0);
			}
			break;
		case 90071: {
			if (msg.obj == null || book == null || book.isLocalBook()) break;
			ReadOrder order = (ReadOrder) msg.obj;
			if (order == null || order.downloadInfo == null) break;
			if (order.downloadInfo.bookId == book.getBookItem().mBookID) {
				// The cache key joins the book id and chapter id with no separator. For example,
				// book 12 and chapter 3 give "123", which is also what book 1 and chapter 23 give.
				String cacheKey = String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId;
				ReadOrder oldOrder = ChapterFeePresenter.readOrderCache.get(cacheKey);
				if (oldOrder != null) {
					ChapterFeePresenter.readOrderCache.remove(oldOrder);
					// A cached preview is carried over to the new order unless it is empty or the
					// error marker.
					if (!TextUtils.isEmpty(oldOrder.mPreReadValue) && !"fee_preview_load_error".equals(oldOrder.mPreReadValue)) {
						order.mPreReadValue = oldOrder.mPreReadValue;
					}
				}
				ChapterFeePresenter.readOrderCache.put(String.valueOf(order.downloadInfo.bookId) + order.downloadInfo.chapterId, order);
				if (order.downloadInfo != null && order.chargingInfo != null && order.chargingInfo.price > 0) {
					// The chapter is reloaded only when the pay mode was unset (0), so the first
					// priced order redraws the fee page.
					boolean refreshFirst = ((ChapterFeePresenter) mPresenter).payMode == 0;
					((ChapterFeePresenter) mPresenter).payMode = order.downloadInfo.feeUnit;
					if (refreshFirst) {
						reloadChapterHtml(-2);
					}
				}
				// A missing charging info or a nonzero price means a fee page is needed. Preview
				// text is fetched only when a preview URL exists.
				if (order.chargingInfo == null || order.chargingInfo.price != 0) {
					if (TextUtils.isEmpty(order.mPreReadValue)) {
						if (TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
							((ChapterFeePresenter) mPresenter).preReadEnabled = false;
							reloadChapterHtml(order.downloadInfo.chapterId);
						} else {
							((ChapterFeePresenter) mPresenter).preReadEnabled = true;
							mPresenter.fetchChapterPreRead(String.valueOf(order.downloadInfo.bookId), order);
						}
					} else {
						((ChapterFeePresenter) mPresenter).preReadEnabled = true;
					}
				}
			}
		} break;
		case 90072: {
			if (book != null && !book.isLocalBook()) {
				int downloadBookId = msg.arg1;
				if (downloadBookId != book.getBookItem().mBookID) {
					break;
				}
				int chapterId = msg.arg2;
				String cacheKey = String.valueOf(downloadBookId) + chapterId;
				ReadOrder cachedOrder = ChapterFeePresenter.readOrderCache.get(cacheKey);
				// On a failed preview load, the error marker is stored so the fee page renders
				// without a preview and the fetch is not repeated.
				if (cachedOrder == null) {
					ReadOrder fallbackOrder = new ReadOrder();
					fallbackOrder.mPreReadValue = "fee_preview_load_error";
					ChapterFeePresenter.readOrderCache.put(cacheKey, fallbackOrder);
					reloadChapterHtml(chapterId);
				} else if (TextUtils.isEmpty(cachedOrder.mPreReadValue)) {
					cachedOrder.mPreReadValue = "fee_preview_load_error";
					reloadChapterHtml(chapterId);
				}
			}
			if (readMenuBar != null && readMenuBar.isShown()) {
				readMenuBar.refreshChapUI();
			}
		} break;
		case 90073: {
			try {
				if (msg.obj == null || book == null || book.isLocalBook()) break;
				int chapIdx = (Integer) msg.obj;
				reloadChapterHtml(chapIdx);
			} catch (Exception e) {
				// silently swallow
			}
		} break;
		case 200001: {
			Bundle adBundle = (Bundle) msg.obj;
			String posId = adBundle.getString("position_id");
			String adSrc = adBundle.getString("adSource");
			// Only READEND ad events change the source or make the container visible. A new source
			// rebuilds the ad layout.
			if (adSrc != null && "READEND".equalsIgnoreCase(posId)) {
				if (!adSrc.equalsIgnoreCase(adSource)) {
					adSource = adSrc;
					refreshAdLayout();
				}
				if (adContainer.getVisibility() != View.VISIBLE) {
					setAdVisibility(View.VISIBLE, true);
				}
			}
		} break;
		case 200002: {
			Bundle adBundle = (Bundle) msg.obj;
			String posId = adBundle.getString("position_id");
			boolean valid = adBundle.getBoolean("adSourceValid");
			if ("READEND".equalsIgnoreCase(posId) && !valid) {
				setAdVisibility(View.GONE, false);
			}
		} break;
		case 910034:
			SPHelperTemp.getInstance().setBoolean("guideOld19", true);
			// Guide 19 is marked as seen and closed if it is on screen.
			if (guideHelper != null && guideHelper.getGuideId() == 19) {
				guideHelper.dismiss();
			}
			break;
		case 920001:
			// When a chapter pack is not pending, a successful result (arg1 1) tells the core the
			// download finished.
			if (!isChapPackPending && msg.arg1 == 1) {
				layoutCore.notifyDownLoadChapFinish(true);
			}
			reloadChapterHtml(-1);
			isChapPackPending = false;
			break;
		case 920002:
			if (needReopen) {
				APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.refresh_tip_error));
				finish();
			}
			break;
		case 920003:
			if (!isChapPackPending) {
				APP.showProgressDialog(com.torbedor.iReader.app.AppConstants.loadingTip,
						new serialepub.ChapFeeManager.CancelListener());
			}
			// falls through
		case 920004:
			if (!bookReady) {
				finish();
			} else if (readMenuBar != null && readMenuBar.isShown()) {
				readMenuBar.refreshChapUI();
			}
			break;
		case 920005: {
			if (!bookReady) {
				String feeErrMsg = msg.obj == null ? "" : String.valueOf(msg.obj);
				// The error text is capped at 3000 characters before it is put in the report.
				feeErrMsg = feeErrMsg.length() > 3000 ? feeErrMsg.substring(0, 3000) : feeErrMsg;
				String errorMsg = "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::" + feeErrMsg;
				failOpenWithDetail(9, null, errorMsg);
				finish();
			} else {
				layoutCore.onStopAutoScroll();
				layoutCore.notifyDownLoadChapFinish(false);
			}
			if (readMenuBar != null && readMenuBar.isShown()) {
				readMenuBar.refreshChapUI();
			}
		} break;
		case 920008:
			showFeeTip();
			break;
		case 920017:
			refreshFeeTip();
			break;
		case 920018:
			handleChapPackFeeMessage(msg);
			break;
		default:
			handled = false;
			break;
		}
		// A message that is handled here never reaches the base handler.
		return handled || super.handleMessage(msg);
	}
}
