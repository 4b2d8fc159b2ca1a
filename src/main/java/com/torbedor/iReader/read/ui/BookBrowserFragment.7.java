package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import privilege.PrivilegeManager;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter>
		implements
			JNIEventCallback,
			JNITokenLoader,
			GlobalObserver.EpubFontSwitchObserver,
			ReadUiCallback
{

  private Activity_BookBrowser_TXT activity;
  public LayoutCore layoutCore;
  public BookModel book;

  public static boolean sEnabled;

  public static boolean sKeyFlag = false;

  private BookLinkHandler feeJumper;

  private boolean isPaused;
  public String bookType = "";
  private boolean isFirstPage;

  private int lastChapterId = -1;
  private MotionEvent motionEvent = null;
  private boolean isDragging = false;
  public ConfigChanger configChanger;
  private HighLighter highLighter;
  private boolean isAutoScrolling;

  private String bookId;
  private BroadcastReceiver mIdeaReceiver;
  private ReadMenu_Bar readMenuBar;
  private IdeaDialog ideaDialog;
  private IdeaManager ideaManager;
  private IdeaLoadedListener actionObserver;

  public boolean isBookOpened;
  public String bookPath;

  public BookView bookView;

  private int readMode = 1;

  private NightShadowBookBrowserFrameLayout frameLayout;
  private GestureDetector gestureDetector;

  private int currentChapterId = -1;
  private ReadMenuHelper readMenuHelper;
  private ReadPageHelper readPageHelper;
  private GuideHelper guideHelper;

  private CountDownTimer countDownTimer;
  private JNIDividePageCallback dividePageCallback;
  private JNINavigationCallback navigationCallback;

  private SystemBarTintManager systemBarTintManager;
  private boolean isNightMode;

  private boolean mIsDisplayingAd;

  private boolean mNeedRefresh;
  boolean isFromDrm = false;

  private boolean isCloudSyncAllowed;
  private boolean isVerticalLayout;
  private boolean hasExposedPlay;
  private float brightnessLevel;

  private int mOrientationValue;

  private boolean isAddedToBookshelf;
  private AbsWindow pendingWindow;
  private boolean mIsLayoutPending = false;

  /**
   * Static nested class so the idea manager cannot keep the fragment alive through an implicit
   * outer reference.
   */
  private static class IdeaLoadedListener implements IdeaManager.OnIdeasLoadedListener {
    private WeakReference<BookBrowserFragment> fragmentRef;

    public IdeaLoadedListener(BookBrowserFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onIdeasLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
      // The listener holds the fragment weakly, so a late idea load after the fragment is gone
      // does nothing; it only relayouts when the loaded chapters include the one currently shown.
      if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null
          && chapterIds.contains(fragmentRef.get().currentChapterId)) {
        fragmentRef.get().layoutCore.applyConfigChange();
        // Layout config is applied before the refresh so the redrawn page picks up the new idea
        // marks.
        fragmentRef.get().scheduleRefresh();
      }
    }
  }

  class JsKeys {
    static final String CALLBACK = "callback";
    static final String DATA = "data";
    static final String BEFORE_CLOSE = "before_close";
    static final String LOCATION = "location";
  }

  // Reflection access to WindowManager.LayoutParams#buttonBrightness
  static class ButtonBrightness {
    private static Field buttonBrightnessField;

    /**
     * The field lookup is cached after the first success; on failure it stays null, so every later
     * call retries the lookup and again reports false.
     */
    static boolean isSupported() {
      boolean supported = true;
      if (buttonBrightnessField == null) {
        try {
          buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
          // Returns true only after the field was found; both catch paths fall through to mark the
          // feature unsupported.
          return supported;
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        }
        supported = false;
      }
      return supported;
    }

    /**
     * Does nothing unless isSupported() has already resolved the field, so callers should check
     * support first.
     */
    static void setValue(WindowManager.LayoutParams layoutParams, float value) {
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

  class CancelExitListener implements APP.OnDialogCancelListener {
    @Override
    public void onCancel(Object object) {
      // The fail code is reported before the activity finishes, so the caller sees the cancel
      // result.
      finishWithFailCode(2);
      getActivity().finish();
    }
  }

  class ReadKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // While any window is showing, keycodes 24 and 25 (volume up and down) return false so the
      // system still handles them; every other key goes to the layout engine.
      if (mControl.hasShowWindow()) {
        // let the volume keys through while a window is showing
        switch (keyCode) {
          case 24:
          case 25:
            return false;
          default:
            break;
        }
      }
      // Android key codes and actions are translated into the engine's own codes before dispatch.
      int code = Util.getJNIKeyEventCode(event);
      int action = Util.getJNIKeyEventAction(event);
      return layoutCore.onKey(code, action);
    }
  }

  /**
   * Opens the read menu if it can open, or closes it if it is open; nothing happens before the
   * book is opened or while a guide overlay is showing.
   */
  public void toggleReadMenu() {
    if (layoutCore == null || !layoutCore.isBookOpened())
      return;

    if (guideHelper != null && guideHelper.isShowing())
      return;

    // The idea guide is checked 200 ms later, after the menu has had time to appear, and only for
    // books with a nonzero id on pages that allow ideas.
    frameLayout.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (book != null
            && book.getBookItem() != null
            && book.getBookItem().mBookID != 0
            && layoutCore.isCurtPageSupportWriteIdea()
            && GuideManager.needShowGuide("guide_idea_menu_bottom", 1001)) {
          if (guideHelper == null) {
            guideHelper = new GuideHelper();
          }

          guideHelper.show(getActivity(), frameLayout, "guide_idea_menu_bottom");
        }
      }
    }, 200);


    // Any pending window is dropped first so it cannot stack on top of the menu.
    dismissPendingWindow();

    // Window 900000000 is the read menu bar; window 900000004 is closed first when it blocks the
    // menu from opening, and if neither applies the toggle does nothing.
    if (mControl.canCloseMenu()) {
      mControl.dissmiss(900000000);
    } else {
      if (!mControl.canOpenMenu()) {
        if (!mControl.isShowing(900000004)) {
          return;
        }
        mControl.dissmiss(900000004);
      }

      // The navigation bar is shown before the menu is built; in immersive mode the build waits
      // 100 ms so the bar can settle, otherwise it runs at once.
      SystemBarUtil.openNavigationBar(getActivity());
      final boolean isEnableImmersive = isImmersiveEnabled();
      getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Menu state is checked again inside the delayed task because it may have changed during
          // the delay.
          if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
          } else {
            if (!mControl.canOpenMenu()) {
              if (!mControl.isShowing(900000004)) {
                return;
              }
              mControl.dissmiss(900000004);
            }


            // The previous bar's progress range and position are carried over to the new bar; on
            // the first open all three stay 0.
            boolean isGiftSwitchOn = book instanceof SerializedEpubBook && ((SerializedEpubBook) book).isGiftSwitchOn();
            int Max = 0;
            int Min = 0;
            int CurProgress = 0;
            if (readMenuBar != null) {
              Max = readMenuBar.mMaxValue;
              Min = readMenuBar.mMinValue;
              CurProgress = readMenuBar.mCurProgress;
            }

            readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID, layoutCore.isCurtPageSupportWriteIdea(), isGiftSwitchOn);
            readMenuBar.setProgress(Max, Min, CurProgress);

            readMenuBar.isImmersive = isEnableImmersive;
            readMenuBar.setAddBkVisible(!isAddedToBookshelf && isCloudBookPending());
            // Night mode is derived from the theme name prefix rather than a separate flag, so a
            // renamed night theme would not be detected.
            isNightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
            readMenuBar.setNightCheck(isNightMode);

            readMenuBar.setListenerBright(new ListenerBright() {

              @Override
              public void onSwitchSys(boolean open) {
                configChanger.enableAutoBrightness(open);
                // The config is read back after enableAutoBrightness so the brightness source
                // follows the stored value, and the event records 1 for system and 0 for
                // configured brightness.
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                  activity.setBrightnessToSystem();
                  ArrayMap<String, String> tg = new ArrayMap<>();
                  tg.put("tg", "1");
                  BEvent.event("bkmu0703", tg);
                } else {
                  activity.setBrightnessToConfig();
                  ArrayMap<String, String> tg = new ArrayMap<>();
                  tg.put("tg", "0");
                  BEvent.event("bkmu0703", tg);
                }
              }

              @Override
              public void onSwitchNight(boolean open) {
                configChanger.enableNightMode(open, book.isLocalBook());

                ArrayMap<String, String> tg = new ArrayMap<>();
                String s;
                if (open) {
                  s = "1";
                } else {
                  s = "0";
                }
                tg.put("tg", s);
                BEvent.event("bkmu0701", tg);
              }

              @Override
              public void onChangeBright(float brightness) {

              }

            });
            readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
              @Override
              public void menuOpen(int top) {
                if (isDragging) {
                  isDragging = false;
                }
              }

              @Override
              public void menuClose(int top) {

              }
            });


            initReadMenuBar(readMenuBar);

            LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
            // With the system bar normally hidden, it is shown while the menu is open and the bar
            // is padded by the header height; onClosed hides it again.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
              SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
              activity.showSystemStatusBar();
              readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
            }

            readMenuBar.setMenus(IMenu.initReadMenu());

            // The page text is captured when the menu opens, so an idea written from the menu
            // refers to that page even if the page changes later.
            final String ideaFrom = layoutCore.getPageContent();

            readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Fee preview pages cannot take ideas; a toast is shown instead.
                if (layoutCore.isHtmlFeePageCur()) {
                  APP.showToast(com.vellelor.iReader.shiguang.R.string.book_pre_read_idea);
                } else {
                  Bundle bundle = IdeaDialog.buildArguments(ideaFrom, "", ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself, (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0));
                  saveIdeaBundle(bundle);

                  ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
                    @Override
                    public void onSubmit(String result, String noteFrom, boolean isEnableSendIdeaOnlyForslef) {
                      mControl.dissmiss(900000002);
                      setIdeaContent(result, noteFrom, isEnableSendIdeaOnlyForslef);
                      // The submitted text is always passed to setIdeaContent, but it is saved
                      // only when non-empty.
                      if (!TextUtils.isEmpty(result)) {
                        saveIdea(result, noteFrom, isEnableSendIdeaOnlyForslef);
                      }
                    }
                  }, bundle);
                  ideaDialog.show();

                  ArrayMap<String, String> hashMap = new ArrayMap<>();
                  hashMap.put("way", "0");
                  BEvent.event("bkmu_idea", hashMap);

                  if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                  }
                }
              }
            });
            readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
              @Override
              public void onOpened(int windowId) {
              }

              @Override
              public void onClosed(int windowId) {
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                  SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
                  activity.hideSystemStatusBar();
                }
                // The navigation bar is hidden again only when window 900000001 is not showing and
                // the activity is still alive.
                if (!mControl.isShowing(900000001)
                    && getActivity() != null
                    && !getActivity().isFinishing()) {
                  SystemBarUtil.closeNavigationBar(getActivity());//去除虚拟按键
                }
              }
            });
            readMenuBar.setListenerMenuBar(new ListenerMenuBar() {


              @Override
              public void onMenuBar(int windowId, int buttonId, int left, int top) {
                switch (buttonId) {
                  case 1: {
                    BEvent.event("bkmu01");
                    mControl.dissmiss(windowId);
                    // Exit waits 100 ms after the menu is dismissed, so finishing does not cut off
                    // the dismiss.
                    getHandler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        finish();
                      }
                    }, 100);

                    break;
                  }
                  case 2: {
                    BEvent.event("bkmu02");
                    showSearchWindow();
                    break;
                  }
                  case 3: {
                    if (layoutCore.isHtmlFeePageCur()) {
                      APP.showToast(com.vellelor.iReader.shiguang.R.string.book_pre_read_book_mark);

                    } else {
                      BEvent.event("bkmu03");
                      TaskMgr.getInstance().addFeatureTask(7);
                      boolean addResult = false;
                      // Passing null, 0, 0 means the mark is for the current page; an existing
                      // mark and a failed add both show the same failure toast.
                      if (book.hasBookMark(null, 0, 0)) {
                        APP.showToast(getResources().getString(
                            com.vellelor.iReader.shiguang.R.string.toast_read_add_mark_fail));
                      } else {
                        addResult = book.addBookMark(null, 0, 0);
                        if (addResult) {
                          if (highLighter != null) {
                            highLighter.setBookMarks(book.getBookMarks());
                          }
                          // The page is redrawn unless effect mode 3 is active on a single page,
                          // where the redraw is skipped.
                          if (layoutCore.getcurrentEffectMode() != 3 ||
                              layoutCore.isTwoPage()) {
                            layoutCore.onRefreshPage(false);
                          }
                        } else {
                          APP.showToast(getResources().getString(
                              com.vellelor.iReader.shiguang.R.string.toast_read_add_mark_fail));
                        }
                      }

                      SystemBarUtil.closeNavigationBar(getActivity());
                    }
                    break;
                  }
                  case 4: {
                    BEvent.event("func_more");
                    // The popup is 170 dp wide on screens with density up to 1.5 and 150 dp on
                    // denser ones.
                    int moreWidth = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                    ReadHeadMenu time_mgr = new ReadHeadMenu(book);
                    time_mgr.show(getActivity(), mControl, this
                        , (book != null && !book.isLocalBook() && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0)
                        , isFirstPage, true
                        , true
                        , top, moreWidth, highLighter.currPageIsHasBookMark(), true);
                    break;
                  }
                  case 6: {
                    mControl.dissmiss(windowId);
                    mPresenter.loadVipState();
                    break;
                  }
                  case 8: {
                    // Opening the circle clears its recent-count badge for this book first; books
                    // without a positive id have no counter.
                    if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
                      SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
                    }
                    openBbs();
                    break;
                  }
                  case 9: {
                    // With the privilege available the menu is dismissed normally; otherwise it
                    // closes without animation before the TTS flow starts.
                    if (PrivilegeManager.getInstance().isAvailable(true)) {
                      mControl.dissmiss(windowId);
                    } else
                      readMenuBar.closeWithoutAnimation();

                    boolean isTtsReady = canStartTts();
                    if (isTtsReady) {
                      // When TTS can start and fees are supported, the user picks the read type;
                      // otherwise TTS starts at once.
                      if (isFeeSupported()) {
                        showReadTypeDialog();
                      } else {
                        startTts();
                      }
                    }
                    // Reporting is wrapped so a missing book item or any reporter failure cannot
                    // abort the TTS click.
                    try {
                      BehaviorReporter.reportTtsClick(book.getBookItem().mName, bookId, isTtsReady);
                    } catch (Throwable e) {
                      // reporting is best-effort
                    }
                    break;
                  }
                  case 10: {
                    BEvent.event("check_issues");
                    openCheckIssues(windowId);
                    break;
                  }
                  case 11: {
                    SystemBarUtil.closeNavigationBar(getActivity());
                    break;
                  }

                  //顶部选项 点击打赏
                  case 12: {
                    ArrayMap<String, String> reward = new ArrayMap<>();
                    reward.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                    reward.put("bid", String.valueOf(book.getBookItem().mBookID));
                    // The chapter index is zero-based, so 1 is added for the reported chapter
                    // number.
                    reward.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                    reward.put("type", "book");
                    BEvent.event("bkReward", reward);
                    String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                    EntranceHelper.openUrl(getActivity(),
                        url,
                        false,
                        false);
                    break;
                  }
                  //笔记 隐藏
                  case 14: {
                    SPHelper.getInstance().setIdeaSwitch(false);
                    scheduleRefresh();
                    ArrayMap<String, String> tg = new ArrayMap<>();
                    tg.put("tg", "0");
                    BEvent.event("bkmu_hide", tg);
                    break;
                  }
                  //笔记 显示
                  case 15: {
                    SPHelper.getInstance().setIdeaSwitch(true);
                    // Turning ideas back on reloads them for the current chapter; the engine
                    // chapter id is zero-based, so 1 is added.
                    ideaManager.loadChapterIdeas(currentChapterId + 1, actionObserver);
                    scheduleRefresh();
                    ArrayMap<String, String> tg = new ArrayMap<>();
                    tg.put("tg", "1");
                    BEvent.event("bkmu_hide", tg);
                    break;
                  }
                  // 删除书签
                  case 16: {
                    BEvent.event("bkmu03");
                    TaskMgr.getInstance().addFeatureTask(7);
                    ArrayList<BookMark> bookMarks = new ArrayList<>();
                    // Only marks whose positions fall on the current page are removed.
                    for (BookMark item : highLighter.getBookMarks()) {
                      if (layoutCore.isPositionInCurPage(item.mPositon)) {
                        bookMarks.add(item);
                      }
                    }
                    if (bookMarks.size() > 0) {
                      boolean deleteMarkResult = book.deleteBookMarks(bookMarks);
                      // On success the removed marks are taken out of the highlighter's list; on
                      // failure the list is reloaded from the book so it matches what was stored.
                      if (deleteMarkResult) {
                        highLighter.getBookMarks().removeAll(bookMarks);
                        updateBookUniques(bookMarks);
                      } else {
                        highLighter.setBookMarks(book.getBookMarks());
                      }
                      if (layoutCore.getcurrentEffectMode() != 3 ||
                          layoutCore.isTwoPage()) {
                        layoutCore.onRefreshPage(false);
                      }
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    break;
                  }
                  case 18: {
                    isAddedToBookshelf = true;
                    GdtActionTracker.trackAddBookshelf();
                    APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.toast_add_bookshelf_success));
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("page_type", "reading");
                    params.put("page_key", String.valueOf(book.getBookItem().mBookID));
                    params.put("cli_res_type", "fn_join_bookshelf");
                    PluginRely.clickEvent(params, true, null);
                    break;
                  }
                  case 21: {
                    // Update notifications need a login; without one the login screen opens and
                    // nothing else happens.
                    if (!PluginRely.isLoginSuccess()) {
                      PluginRely.login(getActivity());
                      break;
                    }
                    // The setting is changed directly when notifications are allowed, or on the
                    // first page; otherwise the permission warning is shown.
                    if (PushHelper.isNotificationEnabled() || isFirstPage) {
                      changeUpdateNotify();
                    } else {
                      showPushPermissionWarning();
                    }

                    break;
                  }
                  case 22: {
                    openSendGiftPage();
                    break;
                  }
                  case 23: {
                    mControl.dissmiss(windowId);
                    mPresenter.shareApp();
                    break;
                  }
                  case 38: {
                    mControl.dissmiss(windowId);
                    showBookInfo();
                    break;
                  }

                  default:
                    break;
                }
              }
            });
            readMenuBar.setIWindowMenu(new IWindowMenu() {
              @Override
              public void onClickItem(MenuItem item, View view) {
                if (item == null) {
                  return;
                }
                switch (item.mId) {
                  case 5: {
                    SystemBarUtil.closeNavigationBar(getActivity());
                    // The navigation bar closes before the catalog opens, and the catalog waits
                    // 200 ms so the two transitions do not overlap.
                    getHandler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        BEvent.event("bkmu_catalog");
                        showCatalogAndNotes(false);
                      }
                    }, 200);

                    break;
                  }
                  case 6: {
                    showReadProgressWindow();
                    break;
                  }
                  case 1: {
                    BEvent.event("bkmu12");
                    showFontWindow();
                    break;
                  }
                  case 3: {
                    if (book != null && book.getBookItem() != null) {
                      String resourceType = "button_bar";
                      String rSec = "\u5e95\u90e8\u6309\u94ae\u680f";//底部按钮栏
                      BehaviorReporter.reportMenuClick("reading", book.getBookItem().mName,
                          bookId, "light", "\u4eae\u5ea6",//亮度
                          resourceType, rSec, null);
                    }
                    showBrightnessWindow();
                    break;
                  }
                  case 7: {
                    showReaderSettings();
                    break;
                  }
                  case 9: {
                    toggleNightMode();
                    break;
                  }
                  case 14: {
                    toggleScreenDirection();
                    break;
                  }


                  default:
                    break;
                }
              }

              @Override
              public void onLongClickItem(MenuItem item, View view) {

              }
            });


            readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
              @Override
              public void onViewShow(int tagid, View view) {

                switch (tagid) {
                  case 4:
                    // The more-menu red dot shows only when the book has a positive red-point
                    // count.
                    if (ReadHeadMenu.getRedPointCount(getBookIntId()) > 0) {
                      view.setVisibility(View.VISIBLE);
                    } else {
                      view.setVisibility(View.GONE);
                    }

                    break;

                  //语音朗读 插件：小红点
                  case 9:
                    String path = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                    FileDownload mDownloadTask = FileDownloadManager.getInstance().getTask(path);

                    float local_version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
                    PluginManager PluginMgr = new PluginManager("plugin_tts");
                    double cur_version = PluginUtil.getPluginNewestVersion("plugin_tts");

                    // The TTS red dot shows only when a download task exists, the stored plugin
                    // version is below the newest one, and the manager reports an update.
                    if (mDownloadTask != null && local_version < cur_version && PluginMgr.hasUpdate(cur_version)) {
                      view.setVisibility(View.VISIBLE);
                    } else {
                      view.setVisibility(View.GONE);
                    }

                    break;

                  default:
                    break;
                }
              }
            });
            readMenuBar.setAudioShowClickListener(new PlayTrendsView.OnPlayListener() {
              @Override
              public void onExpose() {
                // The play exposure event is sent at most once per fragment instance, no matter
                // how often the menu is reopened.
                if (!hasExposedPlay) {
                  Map<String, String> params = new ArrayMap<String, String>();
                  params.put("page_type", "reading");
                  params.put("page_key", getBookId3());
                  params.put("cli_res_type", "expose");
                  params.put("block_type", "fn_play");
                  BEvent.showEvent(params, true, null);
                  hasExposedPlay = true;
                }
              }

              @Override
              public void onPlayClick() {
                Map<String, String> params = new ArrayMap<String, String>();
                params.put("page_type", "reading");
                params.put("page_key", getBookId3());
                params.put("cli_res_type", "fn_play");
                BEvent.clickEvent(params, true, null);
              }
            });

            // The bar is shown before the magazine and package flags are set on it.
            mControl.show(900000000, readMenuBar);
            readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);

            // Types 10 and 24 show the package order entry.
            if (book.getBookItem().mType == 10
                || book.getBookItem().mType == 24) {
              readMenuBar.VISIBLEPackOrder();
            }


            frameLayout.postDelayed(new Runnable() {
              @Override
              public void run() {
                // Runs 200 ms after the menu is shown so the gift button is laid out; the gift
                // guide appears only once, for books with a nonzero id and the gift switch on.
                if (book == null
                    || book.getBookItem() == null
                    || book.getBookItem().mBookID == 0) {
                  return;
                }

                boolean hasShowed = SPHelperTemp.getInstance().getBoolean("guide_send_gift", false);

                if (!hasShowed) {
                  boolean isGiftSwitchOn = book instanceof SerializedEpubBook && ((SerializedEpubBook) book).isGiftSwitchOn();

                  if (isGiftSwitchOn) {
                    boolean isGiftBtnVisible = false;
                    // When the bar is gone the gift button is assumed visible, so the guide still
                    // shows.
                    if (readMenuBar == null) {
                      isGiftBtnVisible = true;
                    } else if (readMenuBar.isGiftShown()) {
                      isGiftBtnVisible = true;
                    }

                    if (isGiftBtnVisible) {
                      if (guideHelper == null) {
                        guideHelper = new GuideHelper();
                      }

                      guideHelper.show(getActivity(), frameLayout, "guide_send_gift");
                    }
                  }
                }
              }
            }, 200);
          }
        }
      }, isEnableImmersive ? 100 : 0);
    }
  }
}
