/*
 * Fetches a comic's chapter list as JSON, then shows one page image at a time and requests each
 * page's bytes when it is shown. The position is the 1-based chapter mChapter and the 0-based page
 * mPage into mChapters. turn, openChapter and the menu callbacks change that position and then
 * call showPage. The menu window is rebuilt on each open and reads and writes the shared ConfigMgr
 * for night, danmu and immersive settings. mJumpFrom remembers where a seek jump began so that
 * Reset can go back there.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comic reader: a comic's chapters of images from the server, one page at a time. A tap on the
 * left or right third turns the page (across chapters), the middle opens the menu (WindowCartoonRead):
 * chapter seek (dragged or stepped) with its reminder and reset, previous and next chapter,
 * catalogue, settings, night and danmu, and the top bar's back and download. Opened with the extras
 * bookId, bookName and chapter.
 */
public class ActivityCartoon extends ActivityBase {
    /**
     * The id arrives as a String and is used unchanged in URLs and in file paths.
     */
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_CHAPTER = "chapter";
    /**
     * The id under which the window control shows and dismisses the menu window.
     */
    public static final int MENU_ID = 900000030;
    /**
     * Menu item ids; they come back through MenuItem.mId to onMenuItem.
     */
    static final int MENU_CATALOG = 1;
    static final int MENU_SETTING = 4;
    static final int MENU_NIGHT = 14;
    static final int MENU_DANMU = 15;
    /**
     * Preference key that persists the immersive flag alongside the in-memory ReadConfig field.
     */
    private static final String KEY_IMMERSIVE = "read_show_immersive";
    /** The menu's seek bar counts a chapter as 100; one step of its buttons is one chapter. */
    private static final int CHAPTER_STEP = 100;

    /**
     * One parsed chapter: page paths relative to URL_BASE_PHP, and its danmu lines joined into one
     * string.
     */
    static class Chapter {
        String name;
        final List<String> pages = new ArrayList<>();
        String danmu;
    }

    /**
     * Filled by loadChapters and empty until then; turn and openMenu return early while it is
     * empty.
     */
    private final List<Chapter> mChapters = new ArrayList<>();
    private String mBookId;
    /**
     * 1-based index into mChapters; it starts at the intent's chapter, defaulting to 1, and is
     * clamped once the chapters load.
     */
    private int mChapter;
    private int mPage;
    /**
     * The chapter the first seek jump left from, or 0 when no jump is pending.
     */
    private int mJumpFrom;
    private ImageView mPageView;
    private TextView mPageText;
    private TextView mDanmuView;
    private View mNightShade;
    /**
     * The window built by the latest openMenu; null before the first open, and openChapter skips
     * it then.
     */
    private WindowCartoonRead mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_activity);
        mBookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        mChapter = getIntent().getIntExtra(EXTRA_CHAPTER, 1);
        mPageView = (ImageView) findViewById(R.id.cartoon_page_iv);
        mPageText = (TextView) findViewById(R.id.cartoon_page_tv);
        mDanmuView = (TextView) findViewById(R.id.cartoon_danmu_tv);
        mNightShade = findViewById(R.id.cartoon_night_shade);
        // Shown until the chapter list arrives; showPage then writes the chapter and page here.
        mPageText.setText(R.string.cartoon_loading);
        findViewById(R.id.cartoon_prev_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(-1);
            }
        });
        findViewById(R.id.cartoon_next_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(1);
            }
        });
        findViewById(R.id.cartoon_menu_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        // The night shade follows the saved setting before any content shows.
        refreshNight();
        loadChapters();
    }

    private void loadChapters() {
        request(URL.appendURLParam(URL.URL_CARTOON_CHAPTERS + mBookId), false, new Result() {
            @Override
            public void onResult(Object data) {
                try {
                    // A missing key or a wrong type throws. The load then ends with a network
                    // toast, and chapters already parsed stay in mChapters.
                    JSONArray chapters = new JSONObject((String) data).getJSONObject("body").getJSONArray("chapters");
                    for (int i = 0; i < chapters.length(); i++) {
                        JSONObject c = chapters.getJSONObject(i);
                        Chapter chapter = new Chapter();
                        chapter.name = c.getString("name");
                        JSONArray pages = c.getJSONArray("pages");
                        for (int n = 0; n < pages.length(); n++) {
                            chapter.pages.add(pages.getString(n));
                        }
                        JSONArray danmu = c.getJSONArray("danmu");
                        List<String> lines = new ArrayList<>();
                        for (int n = 0; n < danmu.length(); n++) {
                            lines.add(danmu.getString(n));
                        }
                        // Lines are separated by four spaces. An empty array gives an empty
                        // string, and showPage then hides the danmu view.
                        chapter.danmu = TextUtils.join("    ", lines);
                        mChapters.add(chapter);
                    }
                    // Clamps the requested chapter into 1..size, so chapter 12 of a 9-chapter
                    // comic opens chapter 9. An empty list leaves 1, and no page is shown.
                    mChapter = Math.max(1, Math.min(mChapters.size(), mChapter));
                    if (!mChapters.isEmpty()) {
                        showPage();
                    }
                } catch (JSONException | ClassCastException e) {
                    APP.showToast(R.string.tip_net_error);
                }
            }
        });
    }

    /**
     * Receives the successful payload: a String for text requests, a byte[] for byte requests.
     */
    private interface Result {
        void onResult(Object data);
    }

    /** A GET whose answer (text, or bytes) comes to result on the main thread; errors say so. */
    private void request(String url, boolean bytes, final Result result) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, final int eventType, final Object data) {
                // Only final outcomes are forwarded; other events from the channel are dropped.
                if (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_BYTES
                        || eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    // Moves to the UI thread because the results update views and show toasts.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_BYTES) {
                                result.onResult(data);
                            } else {
                                APP.showToast(R.string.tip_net_error);
                            }
                        }
                    });
                }
            }
        });
        if (bytes) {
            channel.getUrlByteArray(url, null);
        } else {
            channel.getUrlString(url);
        }
    }

    public int getChapter() {
        return mChapter;
    }

    public int getPage() {
        return mPage;
    }

    private Chapter chapter() {
        // Converts the 1-based chapter to a list index.
        return mChapters.get(mChapter - 1);
    }

    private void showPage() {
        final Chapter chapter = chapter();
        final String page = chapter.pages.get(mPage);
        // Page index 0 of 20 pages passes 1 and 20 to the cartoon_page string.
        mPageText.setText(chapter.name + "  " + getString(R.string.cartoon_page, mPage + 1, chapter.pages.size()));
        mDanmuView.setText(chapter.danmu);
        // Danmu shows only when the setting is on and the chapter has any.
        mDanmuView.setVisibility(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()
                && !TextUtils.isEmpty(chapter.danmu) ? View.VISIBLE : View.GONE);
        // The tag marks the page now wanted. An earlier page's slower response then can't replace
        // a later page, because the bitmap is set only while the tag still matches.
        mPageView.setTag(page);
        request(URL.URL_BASE_PHP + page, true, new Result() {
            @Override
            public void onResult(Object data) {
                byte[] png = (byte[]) data;
                // decodeByteArray gives null for bytes that aren't an image, and the previous
                // image then stays.
                Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (page.equals(mPageView.getTag()) && bitmap != null) {
                    mPageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /** A page forward or back; past a chapter's end or start it goes on into the next or previous chapter. */
    private void turn(int step) {
        if (mChapters.isEmpty()) {
            return;
        }
        int page = mPage + step;
        // Going forward past the last page, e.g. page 19 of 20 plus 1, moves to page 0 of the next
        // chapter. On the last chapter it stays put and shows a toast.
        if (page >= chapter().pages.size()) {
            if (mChapter < mChapters.size()) {
                mChapter++;
                mPage = 0;
                showPage();
            } else {
                APP.showToast(R.string.cartoon_last_chap);
            }
        } else if (page < 0) {
            if (mChapter > 1) {
                mChapter--;
                // mChapter was already decremented, so chapter() is the previous chapter and the
                // reader lands on its last page.
                mPage = chapter().pages.size() - 1;
                showPage();
            } else {
                APP.showToast(R.string.cartoon_first_chap);
            }
        } else {
            mPage = page;
            showPage();
        }
    }

    private void openChapter(int chapter) {
        // An out-of-range request keeps the position, but the menu's progress is still resynced
        // below.
        if (chapter < 1) {
            APP.showToast(R.string.cartoon_first_chap);
        } else if (chapter > mChapters.size()) {
            APP.showToast(R.string.cartoon_last_chap);
        } else {
            mChapter = chapter;
            mPage = 0;
            showPage();
        }
        if (mMenu != null) {
            mMenu.setProgress(mChapter);
        }
    }

    private void openMenu() {
        if (mChapters.isEmpty()) {
            return;
        }
        // A fresh window on each open, so the listeners below always refer to the current mMenu.
        mMenu = new WindowCartoonRead(this, mBookId, true);
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(getString(R.string.cartoon_menu_catalog), R.drawable.menu_cartoon_catalog, MENU_CATALOG));
        items.add(new MenuItem(getString(R.string.cartoon_menu_setting), R.drawable.menu_cartoon_setting, MENU_SETTING));
        items.add(new MenuItem(getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, MENU_NIGHT));
        items.add(new MenuItem(getString(R.string.open_danmu), R.drawable.menu_danmu_open, MENU_DANMU));
        mMenu.setMenus(items);
        // One column for each of the four items, so they fill a single row.
        mMenu.setCol(items.size());
        mMenu.setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        // Sets up the seek bar from the chapter count, first chapter 1, the current chapter and
        // the step CHAPTER_STEP; toChapter maps its values back to chapters.
        mMenu.initWindowReadProgress(mChapters.size(), 1, mChapter, CHAPTER_STEP);
        mMenu.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View v, int progress, int max) {
                // While dragging, only the preview labels and the reminder change; the chapter
                // opens in adjust.
                int chapter = toChapter(progress);
                mMenu.setChapName(mChapters.get(chapter - 1).name);
                mMenu.setPagePercent(chapter, mChapters.size());
                mMenu.setRemindVisible(View.VISIBLE);
            }

            @Override
            public void adjust(View v, int progress, int max) {
                int chapter = toChapter(progress);
                if (chapter != mChapter) {
                    // Only the first jump of a series records where it started, so Reset goes back
                    // to where seeking began and not to a chapter passed on the way.
                    if (mJumpFrom == 0) {
                        mJumpFrom = mChapter;
                    }
                    mMenu.setResetButtonStatus(true);
                    openChapter(chapter);
                }
            }
        });
        mMenu.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int value, int step, boolean isChangeToMax, boolean isChangeToMin) {
                openChapter(toChapter(value));
            }
        });
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's buttons are told apart by their view tags "Pre", "Next" and "Reset".
                if ("Pre".equals(v.getTag())) {
                    openChapter(mChapter - 1);
                } else if ("Next".equals(v.getTag())) {
                    openChapter(mChapter + 1);
                } else if ("Reset".equals(v.getTag()) && mJumpFrom > 0) {
                    openChapter(mJumpFrom);
                    mJumpFrom = 0;
                    mMenu.setResetButtonStatus(false);
                    mMenu.setRemindVisible(View.GONE);
                }
            }
        });
        mMenu.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View view) {
                onMenuItem(item.mId);
            }
        });
        mMenu.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int windowId, int buttonId, int left, int top) {
                // Bar button 33 closes the menu and the reader, and button 34 downloads the
                // current chapter.
                if (buttonId == 33) {
                    getWindowControl().dissmiss(MENU_ID);
                    finish();
                } else if (buttonId == 34) {
                    download();
                }
            }
        });
        getWindowControl().show(MENU_ID, mMenu);
        // The chapter name, percent, danmu check and reset state are applied once the window is
        // shown.
        mMenu.setChapName(chapter().name);
        mMenu.setPagePercent(mChapter, mChapters.size());
        mMenu.setCartoonDanmuCheck(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        mMenu.setResetButtonStatus(mJumpFrom > 0);
    }

    /** The seek bar's value (a chapter times 100) as the nearest chapter. */
    private int toChapter(int progress) {
        // Rounds to the nearest chapter and clamps to 1..size. Progress 349 gives (349 + 50) / 100
        // = 3, and 350 gives 4.
        return Math.max(1, Math.min(mChapters.size(), (progress + CHAPTER_STEP / 2) / CHAPTER_STEP));
    }

    private void onMenuItem(int id) {
        switch (id) {
            case MENU_CATALOG: {
                String[] names = new String[mChapters.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = mChapters.get(i).name;
                }
                getWindowControl().dissmiss(MENU_ID);
                new AlertDialog.Builder(this).setTitle(R.string.cartoon_catalog_title)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is a 0-based row, and chapters are 1-based.
                                openChapter(which + 1);
                            }
                        }).show();
                break;
            }
            case MENU_SETTING: {
                getWindowControl().dissmiss(MENU_ID);
                // A one-element array holds the dialog's check state. Each toggle updates both
                // ReadConfig and the saved preference.
                final boolean[] checked = {ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive};
                new AlertDialog.Builder(this).setTitle(R.string.cartoon_setting_title)
                        .setMultiChoiceItems(new String[]{getString(R.string.cartoon_setting_immersive)}, checked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive = isChecked;
                                        SPHelper.getInstance().setBoolean(KEY_IMMERSIVE, isChecked);
                                    }
                                }).show();
                break;
            }
            case MENU_NIGHT: {
                // Flips night mode, then updates the menu's check, the menu's colours and the
                // reader's shade.
                boolean night = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                ConfigMgr.getInstance().getGeneralConfig().changeNight(night);
                mMenu.setNightCheck(night);
                mMenu.refreshWhenNightChanged();
                refreshNight();
                break;
            }
            case MENU_DANMU: {
                boolean open = !ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
                ConfigMgr.getInstance().getReadConfig().enableCartoonDanmu(open);
                mMenu.setCartoonDanmuCheck(open);
                // Re-shows the page so the danmu view follows the new setting; this also requests
                // the page image again.
                showPage();
                break;
            }
            default:
                break;
        }
    }

    private void refreshNight() {
        mNightShade.setVisibility(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? View.VISIBLE : View.GONE);
    }

    /** Keeps the current chapter's pages in the cache folder, for reading without a network. */
    private void download() {
        final Chapter chapter = chapter();
        // The counter drops only on a page that arrives; the toast shows when it reaches zero.
        final int[] left = {chapter.pages.size()};
        for (String page : chapter.pages) {
            // The file takes the page's last path segment with its slash. A page "a/b/7.png" saves
            // as cartoon/<bookId>/7.png under the cache dir.
            final String path = PATH.getCacheDir() + "cartoon/" + mBookId + page.substring(page.lastIndexOf('/'));
            request(URL.URL_BASE_PHP + page, true, new Result() {
                @Override
                public void onResult(Object data) {
                    FILE.writeFile((byte[]) data, path);
                    if (--left[0] == 0) {
                        APP.showToast(getString(R.string.cartoon_downloaded, chapter.name));
                    }
                }
            });
        }
    }
}
