package com.torbedor.iReader.read.ui;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.TxtBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{
    public boolean isBookOpened;
    public LayoutCore layoutCore;
    public BookView bookView;
    public BookModel book;
    private ReadTask bookStatsTask;
    private TtsController ttsController;

    private IdeaDialog ideaDialog;
    private Searcher searcher;
    private View.OnKeyListener keyListener;

    public ConfigChanger configChanger;
    private String bookId;

    public static boolean sEnabled;

    private ReadTask bookTask;
    public static boolean sActive = false;

    private void initTtsListener()
    {
        ttsController.setListener(new TtsListener()
        {
            @Override
            public void onStatusChanged(TTSStatus status)
            {
                switch (status)
                {
                    case Play:
                        // Falls back to the book item's numeric id when no bookId string was set,
                        // so statistics always carry some id.
                        String bookID = TextUtils.isEmpty(BookBrowserFragment.this.bookId) ? String.valueOf(book.getBookItem().mBookID) : BookBrowserFragment.this.bookId;
                        String chapterID = String.valueOf(getCurrentChapterId());
                        // The stats task gets the book and chapter before start so the playing
                        // session is recorded against the current chapter.
                        bookStatsTask.setBookId(bookID).setChapterId(chapterID);
                        bookStatsTask.start();
                        break;
                    case Pause:
                    case Stop:
                        bookStatsTask.stop();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTtsShow()
            {
                // Window id 900000004 is the TTS window; opening it only when it is not already
                // shown avoids stacking a second copy.
                if (!mControl.isShowing(900000004))
                {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onTtsHide()
            {
                if (mControl.isShowing(900000004))
                {
                    // The check uses id 900000004 but the dismiss targets 900000002, so the two
                    // ids must be kept in line with what the window controller expects.
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onChapterStart()
            {
                scheduleRestReminder();
                scheduleIdleTimer();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId = String.valueOf(book.getCurChapterIndex());
                // Stops the stats task from counting while the chapter task runs, so the two tasks
                // do not record the same time twice.
                bookStatsTask.setRunning(false);
                // Chapter id here is the current chapter index, not getCurrentChapterId as used on
                // Play, so the two ids can differ for the same chapter.
                bookTask.setBookId(bookId).setBookType(BookBrowserFragment.this.bookType).setChapterId(chapterId);
                bookTask.start();
            }

            @Override
            public void onChapterEnd()
            {
                // Chapter end undoes what onChapterStart scheduled; the reminder and idle timer
                // must be cancelled here or they keep firing between chapters.
                cancelRestReminder();
                cancelIdleTimer();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String.valueOf(book.getCurChapterIndex());
                // Order matters: the chapter task is stopped before the stats task resumes, so
                // only one of them is counting at a time.
                bookTask.stop();
                bookStatsTask.setBookId(bookId).setBookType(BookBrowserFragment.this.bookType);
                bookStatsTask.start();
            }

            @Override
            public void onModeChanged(int mode)
            {
                // The config is updated first so the TTS window, if shown, reads the new voice
                // settings when it refreshes its text.
                configChanger.ttsModeTo(mode);
                if (mControl.isShowing(900000004))
                {
                    AbsWindow win = mControl.getWindow(900000004);
                    // The instanceof check also rejects null, so a missing or differently typed
                    // window under this id is ignored.
                    if (win != null && win instanceof WindowReadTTS)
                    {
                        ((WindowReadTTS) win).setTTSCheckText(mode, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onTimeoutChanged(int minute)
            {
                if (mControl.isShowing(900000004))
                {
                    AbsWindow win = mControl.getWindow(900000004);
                    if (win != null && win instanceof WindowReadTTS)
                    {
                        ((WindowReadTTS) win).setTTSTimeout(minute);
                    }
                }
            }
        });
    }

    private void initSearchListener()
    {
        searcher.setListener(new Searcher.OnSearchListener()
        {
            private WindowReadSearch findSearchWindow()
            {
                // Returns null when no window is registered under 800000000 or it is not a search
                // window, so callbacks after the window closes are dropped.
                AbsWindow win = mControl.getWindow(800000000);
                return win instanceof WindowReadSearch ? (WindowReadSearch) win : null;
            }

            @Override
            public void onSearchStart()
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    win.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean findItem)
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    // end true reports the final result with findItem; otherwise a partial result
                    // has arrived and the search keeps going.
                    if (end)
                    {
                        win.onSearchEnd(findItem);
                    }
                    else
                    {
                        win.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange()
            {
                WindowReadSearch win = findSearchWindow();
                if (win != null)
                {
                    win.onSearchChange();
                }
            }
        });
    }

    public MotionEvent touchEvent;
    private int lastTouchY;
    private int bottomOffset;

    private MotionEvent motionEvent = null;
    private MotionEvent lastMotionEvent = null;

    private boolean mStateFlag;

    public String bookType = "";

    private void initTouchListeners()
    {
        // Without a book view there is nothing to attach to, and keyListener stays unset.
        if (bookView == null)
        {
            return;
        }
        bookView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        keyListener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        };
    }

    public boolean isLastPagePatch()
    {
        return lastPagePatch;
    }

    private Time time = new Time();

    // Remembers whether the current page is a patch page
    public void rememberPatchPage()
    {
        // Captures the state now so isLastPagePatch can report it after the page has changed.
        lastPagePatch = isPatchPageCurrent();
    }

    public boolean isPatchPageCurrent()
    {
        // Reports false while no layout core exists, for example before the book is opened.
        return layoutCore != null ? layoutCore.isPatchPageCur() : false;
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isSwitchOn)
    {
        if (layoutCore != null)
        {
            // Both branches apply the same setting, so the system font switch takes effect for
            // every book type while a layout core exists.
            if (book instanceof TxtBook && book.isLoaded())
            {
                layoutCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
            else
            {
                layoutCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
        }
        // The click event is sent even when no layout core exists, with type open or close
        // following the switch.
        EventMapData map = new EventMapData();
        map.page_type = "font";
        map.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isSwitchOn ? "open" : "close");
        map.ext = ext;
        Util.clickEvent(map);
    }

    public boolean isPageTurnEnabled()
    {
        // Returns the smooth-scroll flag, which starts as true.
        return mIsSmoothScroll;
    }


    class BundleKeys
    {
        final static String callbackKey = "callback";
        final static String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
    }

    /**
     * 通过反射设置按键亮度
     */
    static class ButtonBrightnessHelper
    {
        private static Field buttonBrightnessField;

        /**
         * 是否获取屏幕亮度设置成功
         *
         * @return true 成功获取反射属性，false 失败
         */
        static boolean loadField()
        {
            // Returns true at once when the field was already cached, so repeated calls do the
            // reflection lookup only once per process.
            boolean success = true;
            if (buttonBrightnessField == null)
            {
                try
                {
                    // getField only finds public fields, so buttonBrightness must be a public
                    // field of WindowManager.LayoutParams; a lookup failure leaves the field null
                    // and later setButtonBrightness calls do nothing.
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    return success;
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                }
                // Reached only after one of the caught exceptions; the field stays null, so the
                // next call tries the lookup again.
                success = false;
            }
            return success;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value)
        {
            // Without a prior successful loadField this is a silent no-op; callers must call
            // loadField first.
            if (buttonBrightnessField != null)
            {
                try
                {
                    // setFloat fails with IllegalArgumentException if the field is not a float;
                    // the error is logged and the window params are left unchanged.
                    buttonBrightnessField.setFloat(layoutParams, value);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    private boolean ideaEnabled;
    private IdeaManager ideaManager;

    private boolean mIsSmoothScroll = true;


    private boolean lastPagePatch;



}
