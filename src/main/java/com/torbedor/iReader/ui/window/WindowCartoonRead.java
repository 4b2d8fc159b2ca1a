/*
 * Builds the cartoon reader's menu overlay. The bottom holds a chapter seek bar with previous and
 * next chapter buttons and a grid of menu items. The top holds a title bar with back, more,
 * download and gift buttons, plus a jump-remind box and an optional add-to-bookshelf image.
 * Callers must supply the menu items, column count, listeners and chapter range before build,
 * because build copies them into the views; most setters called afterwards only touch views that
 * already exist. Grid clicks go to IWindowMenu, title-bar clicks go to ListenerMenuBar with an
 * integer tag, and chapter and reset clicks go to the listener given through setOnClickListener
 * with string tags. Opening the menu runs a guarded slide-in, and when it ends the gift button
 * shakes at most once per book per calendar day, a rule recorded in a file.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Constants;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 漫画阅读配置窗口
 */
@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {

    /**
     * Chapter numbers are multiplied by this factor before they reach the seek bar, so chapter 5
     * becomes progress 500.
     */
    public final int MAX_PROGRESS_PERCENT = 100;

    protected String mBookId;
    /**
     * Step size given to the seek bar's two end buttons; initWindowReadProgress replaces the
     * default of 1.
     */
    protected int mMuilt = 1;
    protected int mMaxValue;
    /**
     * Stays -1 until a progress setter runs; build passes whatever value is here to the seek bar.
     */
    protected int mCurProgress = -1;
    protected int mMinValue;
    /**
     * Must be set before build: the grid item with id 1 gets a red-point badge only when this is
     * above zero at build time.
     */
    public int cataPointCount = 0;
    /**
     * Read by build to decide whether the gift button stays in the title bar.
     */
    protected boolean mIsGiftSwitchOn;

    private Activity activity;
    private IWindowMenu windowMenu;
    private Line_SeekBar lineSeekBar;//调节控制条
    private SeekBar disableSeekBar;//不可用的控制条

    /**
     * Kept even before build so that createMenuItemView picks the matching day or night label for
     * item 14.
     */
    private boolean nightMode;//标示是否为夜间模式
    /**
     * Read only by build; changing it afterwards does not add or remove the image.
     */
    private boolean addBookShelfVisible;//是否显示加入书架
    private ImageView backButton;
    private ImageView moreButton;
    private View morePointView;
    private ImageView downloadButton;
    private ImageView_TH nightImage;
    private TextView nightText;
    private ImageView danmuImage;
    private TextView danmuText;
    private ImageView giftButton;
    private ImageView addBookImage;
    private ObjectAnimator giftAnimator;

    private TextView nextChapText;
    private TextView preChapText;
    private TextView chapNameText;
    private TextView pageCountText;
    private ImageView resetButton;
    private NightShadowLinearLayout remindLayout;
    /**
     * Must be non-null before build, which reads its size and indexes into it.
     */
    private ArrayList<MenuItem> menuItems;
    /**
     * Must be positive before build, which divides the item count by it; zero throws
     * ArithmeticException.
     */
    private int columnCount;
    private PopupWindow guidePopup;//指引View
    private PopupWindow downloadGuidePopup;//下载指引View
    private UIPointFrameLayout downloadPointLayout;// 下载快速阅读Point

    /**
     * Filled by the overridden setOnClickListener and attached in build, so it has to be set
     * before build to reach the chapter and reset buttons.
     */
    private View.OnClickListener chapterClickListener;
    private ListenerSeek seekListener;
    private ListenerSeekBtnClick seekBtnClickListener;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    private PlayTrendsView audioPlayView;
    private PlayTrendsView.OnShowClickListener audioShowClickListener;

    private AlphaAnimation remindAnimation;

    private ListenerBright brightListener;

    private Runnable delayedTask;

    /**
     * Blocks a second enter or close animation while one is running; the enter animation's end
     * callback clears it.
     */
    private boolean animating = false;//标示是否正在进行动画

    public WindowCartoonRead(Activity context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
    }

    public WindowCartoonRead(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = context;
    }

    /**
     * Only this constructor sets the book id and gift switch; with the other two the id stays
     * null, so the gift shake never runs.
     */
    public WindowCartoonRead(Activity context, String mBookId, boolean isGiftSwitchOn) {
        super(context);
        activity = context;
        this.mIsGiftSwitchOn = isGiftSwitchOn;
        this.mBookId = mBookId;
    }

    public void setAddBkVisible(boolean visible) {
        addBookShelfVisible = visible;
    }

    public void setIWindowMenu(IWindowMenu w) {
        windowMenu = w;
    }

    public void setMenus(ArrayList<MenuItem> list) {
        menuItems = list;
    }

    // 列数
    public void setCol(int col) {
        columnCount = col;
    }

    /**
     * Order matters: every field above must be in place first. The method builds the seek area,
     * then the menu grid, then the title bar, the remind box and the optional bookshelf image, and
     * only after the title bar is attached does it remove the gift button.
     */
    @SuppressLint("InflateParams")
    @Override
    public void build(int type) {

        enableAnimation();
        super.build(type);
        int length = menuItems.size();
        //调节控制条布局
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.weight = 1;
        layoutParams1.height = (int) (getResources().getDimension(R.dimen.menu_setting_lineitem_height_75));

        // Ceiling division for the grid's row count: 10 items in 4 columns gives 2 rows plus 1 for
        // the remainder, so 3 rows.
        int lineNum = menuItems.size() / columnCount;
        if (menuItems.size() % columnCount != 0) {
            lineNum = lineNum + 1;
        }
        //调节控制条布局
        ViewGroup adjustView = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view, null);
        lineSeekBar = (Line_SeekBar) adjustView.findViewById(R.id.read_jump_group_id);
        Aliquot seek_L = new Aliquot(0, 0, 1);
        Aliquot seek_R = new Aliquot(0, 0, 0);

        // The left end button steps back by mMuilt and the right one steps forward by the same
        // amount.
        seek_L.mAliquotValue = -mMuilt;
        seek_R.mAliquotValue = mMuilt;

        //禁用的SeekBar
        disableSeekBar = (SeekBar) adjustView.findViewById(R.id.disable_skbProgress);
        lineSeekBar.initSeekParams(mMaxValue, mMinValue, mCurProgress, seek_L, seek_R, true);
        // A transparent thumb on a disabled bar, so it shows a track the user cannot drag.
        disableSeekBar.setThumb(new ColorDrawable(0));
        disableSeekBar.setEnabled(false);
        lineSeekBar.setListenerSeek(seekListener);
        lineSeekBar.setListenerBtnSeek(seekBtnClickListener);
        /**************************** 添加上一章，下一章 *********************/
        //上一章/下一章
        nextChapText = (TextView) adjustView.findViewById(R.id.read_next_Chap);
        preChapText = (TextView) adjustView.findViewById(R.id.read_pre_Chap);
        nextChapText.setOnClickListener(chapterClickListener);
        preChapText.setOnClickListener(chapterClickListener);
        // The shared chapter listener tells the buttons apart by these string tags, along with
        // "Reset" on the reset button.
        preChapText.setTag("Pre");
        nextChapText.setTag("Next");
        Util.setContentDesc(preChapText, "pre_chapter_button");
        Util.setContentDesc(nextChapText, "next_chapter_button");
        addButtom(adjustView, 0);

        CustomGridLayout flowLayout = new CustomGridLayout(APP.getAppContext());
        flowLayout.setColumnNumber(columnCount);
        flowLayout.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(), 17));
        // Rows run over index ranges [r*cols, (r+1)*cols), capped at the item count. With 10 items
        // and 4 columns that gives 0–3, 4–7 and 8–9.
        for (int i2 = 0; i2 < lineNum; i2++) {
            for (int i = i2 * columnCount; i < (i2 + 1) * columnCount && i < length; i++) {
                View item = createMenuItemView(menuItems.get(i));
                // The view id is the item's index in menuItems. The click handler uses the
                // MenuItem tag rather than this id.
                item.setId(i);
                item.setOnClickListener(menuItemClickListener);
                flowLayout.addView(item);
            }
        }
        addButtom(flowLayout, 1);
        ViewGroup titleHead = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_menu_head, null);
        backButton = (ImageView) titleHead.findViewById(R.id.read_back);
        moreButton = (ImageView) titleHead.findViewById(R.id.read_more);
        morePointView = titleHead.findViewById(R.id.redpoint_more);
        if (redPointListener != null) {
        }
        downloadButton = (ImageView) titleHead.findViewById(R.id.menu_head_item_download);

        downloadPointLayout = (UIPointFrameLayout) titleHead.findViewById(R.id.point_down_num);

        audioPlayView = (PlayTrendsView) titleHead.findViewById(R.id.audio_playentry_read_cartoon);
        giftButton = (ImageView) titleHead.findViewById(R.id.menu_head_item_gift);

        initExtraViews();

        backButton.setOnClickListener(topBarClickListener);
        moreButton.setOnClickListener(topBarClickListener);
        downloadButton.setOnClickListener(topBarClickListener);
        giftButton.setOnClickListener(topBarClickListener);

        // These integer tags are passed unchanged to menuBarListener.onMenuBar as the clicked
        // item's id; the bookshelf image uses 18.
        backButton.setTag(33);
        moreButton.setTag(36);
        downloadButton.setTag(34);
        giftButton.setTag(38);

        addTitleBar(titleHead, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //添加提醒框
        remindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
        remindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
        remindLayout.setVisibility(View.GONE);
        ImageView resetButton = (ImageView) remindLayout.findViewById(R.id.read_jump_reset);
        TextView currtextView = (TextView) remindLayout.findViewById(R.id.read_chap_currJump);
        TextView chapNameTextView = (TextView) remindLayout.findViewById(R.id.read_chap_Name);
        // The reset, chapter-name and page-count views exist only inside the remind box, so
        // setChapName, setPagePercent and setResetButtonStatus do nothing before this call.
        setReadJumpRemind(remindLayout, resetButton, chapNameTextView, currtextView);
        RelativeLayout.LayoutParams rP = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
        rP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rP.leftMargin = Util.dipToPixel2(20);
        rP.rightMargin = rP.leftMargin;
        // 48 + 90 dp above the bottom edge, raised by the navigation bar height when immersive
        // mode is both supported and enabled, so the box stays above the bottom menu.
        int resetPx = Util.dipToPixel(getContext(), 48 + 90);
        if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            resetPx += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
        }
        rP.bottomMargin = resetPx;
        addView(remindLayout, rP);
        if (addBookShelfVisible) {
            addBookImage = new ImageView(getContext());
            addBookImage.setImageDrawable(getAddBookshelfDrawable());
            RelativeLayout.LayoutParams layoutParamsAddBook = new RelativeLayout.LayoutParams
                    (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsAddBook.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int padding = 0;
            // The image sits below the title bar's height by 40 dp when needAdjustPadding is set,
            // else by 60 dp; updateIvAddBookshelf applies the same rule later.
            if (needAdjustPadding) {
                padding = Util.dipToPixel2(getContext(), 40);
            } else {
                padding = Util.dipToPixel2(getContext(), 60);
            }
            layoutParamsAddBook.topMargin = getResources().getDimensionPixelSize(R.dimen.window_menu_head_height)
                    + padding;
            addBookImage.setLayoutParams(layoutParamsAddBook);
            addBookImage.setOnClickListener(topBarClickListener);
            addBookImage.setTag(18);
            addView(addBookImage, layoutParamsAddBook);
        }

        if (needAdjustPadding && getBottomView() != null) {
            getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                    getPaddingRight() + Constants.cliResId, getBottomView().getBottom());
        }
        // With the gift switch off, the gift button is hidden and taken out of the title bar so it
        // takes no space there.
        if (!mIsGiftSwitchOn) {
            giftButton.setVisibility(View.GONE);
            // Taking the button out of the title bar leaves no gap; giftButton still refers to the
            // detached view, so isGiftShown then reports false.
            LinearLayout mTitleBar = (LinearLayout) findViewById(R.id.ll_menu_bar);
            mTitleBar.removeView(giftButton);
        } else {
            giftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only after build has run and the gift switch was on.
     */
    public boolean isGiftShown() {
        return giftButton != null && giftButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing without a book id or when the gift button is gone. Otherwise it asks
     * shouldShowGiftGuide, which also records this check in the file, so the shake counts as shown
     * even if the menu closes at once.
     */
    private void shakeGiftButton() {
        if (StringUtil.isEmpty(mBookId)) {
            return;
        }
        if (giftButton.getVisibility() == View.GONE) {
            return;
        }
        boolean shouldShake = shouldShowGiftGuide(mBookId);
        if (shouldShake) {
            // 晃动礼物按钮
            if (giftAnimator != null) {
                giftAnimator.cancel();
                giftAnimator = null;
            }

            int distance = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
            // Keyframes left, right, left and back to rest, each offset by one dimension value,
            // over 300 ms after a 200 ms delay.
            giftAnimator = ObjectAnimator.ofFloat(giftButton, "translationX", 0, -distance, distance, -distance, 0);
            giftAnimator.setDuration(300);
            giftAnimator.setStartDelay(200);
            giftAnimator.start();
        }
    }

    /**
     * The file holds comma-separated "bookId=millis" entries, newest first. The method returns
     * false if this book has an entry dated today. Otherwise it drops the book's old entry, puts a
     * fresh one at the front and writes the list back. For example, "b=yesterday,a=today" with
     * bookId "b" becomes "b=now,a=today" and returns true.
     */
    private boolean shouldShowGiftGuide(String bookId) {
        int maxIdCount = 100;
        String json = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);

        boolean shouldShow = true;
        final List<String> idList = new ArrayList<String>();
        // An empty or all-blank file leaves the list empty, so any book counts as not yet shown.
        if (!StringUtil.isEmpty(json) && !StringUtil.isEmpty(json.trim())) {
            String[] idArray = json.split(",");
            idList.addAll(Arrays.asList(idArray));
        }

        for (String info : idList) {
            String[] infoArray = info.split("=");
            // Entries without exactly one "=" are skipped but still written back unchanged.
            if (infoArray.length != 2) {
                continue;
            }

            String id = infoArray[0];
            String time = infoArray[1];

            if (id.equals(bookId)) {
                // A matching entry with an empty time is passed over, so the search goes on to a
                // later entry for the same book.
                if (StringUtil.isEmpty(time)) {
                    continue;
                }

                // 每天首次打开书籍是否晃动一次礼物图标
                if (!isToday(Long.parseLong(time))) {
                    idList.remove(info);
                } else {
                    shouldShow = false;
                }
                // Leaving the loop right after removing from idList means the for-each iterator is
                // not advanced over the changed list.
                break;
            }
        }

        if (shouldShow) {
            // Keeps at most 100 entries: at 100 or more, the entry at index 99 is removed before
            // the new one goes in at index 0.
            if (idList.size() >= maxIdCount) {
                idList.remove(maxIdCount - 1);
            }
            idList.add(0, bookId + "=" + System.currentTimeMillis());
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(idList.get(i));
        }
        // The file is rewritten on every call, including when the list has not changed.
        FILE.writeFile(sb.toString().getBytes(), ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        return shouldShow;
    }

    /**
     * 是否为今天
     */
    public boolean isToday(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String param = sdf.format(date);
        String today = sdf.format(new Date());
        return param.equals(today);
    }

    public void changeDownloadNum(int num) {
    }

    public void setChapName(String name) {
        if (chapNameText != null) {
            chapNameText.setText(name);
        }
    }

    /**
     * Writes "curPos/count", for example "3/20", into the remind box.
     */
    public void setPagePercent(int curPos, int count) {
        if (pageCountText != null) {
            pageCountText.setText(curPos + "/" + count);
        }
    }

    /**
     * Takes a chapter number and scales it; setProgress(5) moves the bar to 500.
     */
    public void setProgress(int pro) {
        lineSeekBar.setProgress(pro * MAX_PROGRESS_PERCENT);
    }

    /**
     * Call only after build, since it pushes the scaled range straight into the seek bar. For
     * example, (12, 1, 5) gives max 1200, min 100 and current 500.
     */
    public void setProgressParam(int maxChap, int minChap, int curChap) {
        mMaxValue = maxChap * MAX_PROGRESS_PERCENT;
        mMinValue = minChap * MAX_PROGRESS_PERCENT;
        mCurProgress = curChap * MAX_PROGRESS_PERCENT;
        lineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
    }

    /**
     * Call before build: it only stores the scaled values and step, which build then hands to the
     * seek bar.
     */
    public void initWindowReadProgress(int maxChap, int minChap, int curChapter, int multiple) {
        mMaxValue = maxChap * MAX_PROGRESS_PERCENT;
        mCurProgress = curChapter * MAX_PROGRESS_PERCENT;
        mMuilt = multiple;
        mMinValue = minChap * MAX_PROGRESS_PERCENT;
    }

    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem mi) {
        if (mi == null) {
            return null;
        }
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        //如果是目录菜单项，则判断是否显示红点
        if (mi.mId == 1 && cataPointCount > 0) {
            layout = (LinearLayout) mInflater.inflate(R.layout.menu_item_red_point, null);
            UIPointFrameLayout mPoint = (UIPointFrameLayout) layout.findViewById(R.id.menu_item_point);
            mPoint.setVisibility(View.VISIBLE);
            mPoint.setPoint(cataPointCount);
        }
        TextView tv = (TextView) layout.findViewById(R.id.menu_item_text);

        ImageView_TH iv = (ImageView_TH) layout.findViewById(R.id.menu_item_image);
        switch (mi.mId) {
            case 1:
                Util.setContentDesc(layout, "catalogue_button");
                break;


            case 4:
                Util.setContentDesc(layout, "settings_button");
                break;

            case 14: {
                if (!nightMode) {
                    mi.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    mi.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(layout, "night_mode_button");
                } else {
                    mi.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    mi.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(layout, "daylight_mode_button");
                }
                nightImage = iv;
                nightText = tv;
            }
            break;

            case 15: {
                if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
                    mi.mName = APP.getString(R.string.close_danmu);
                    mi.mImageId = R.drawable.menu_danmu_close;
                } else {
                    mi.mName = APP.getString(R.string.open_danmu);
                    mi.mImageId = R.drawable.menu_danmu_open;
                }
                danmuImage = iv;
                danmuText = tv;
            }
            break;

            default:
                break;
        }
        tv.setText(mi.mName);
        iv.setImageResource(mi.mImageId);
        layout.setTag(mi);
        // mVISIBLE is passed straight to setVisibility, so it must be one of the View visibility
        // constants.
        layout.setVisibility(mi.mVISIBLE);
        return layout;
    }

    /**
     * Before build only the flag is stored. After build the icon, text and accessibility
     * description on the item's parent layout are switched to offer the opposite mode.
     */
    public void setNightCheck(boolean mode) {
        nightMode = mode;
        if (nightImage != null && nightText != null) {
            View v = (View) nightImage.getParent();
            if (nightMode) {
                nightImage.setImageResource(R.drawable.menu_day_icon);
                nightText.setText(R.string.menu_setting_read_mode_day);
                Util.setContentDesc(v, "daylight_mode_button");
            } else {
                nightImage.setImageResource(R.drawable.menu_night_icon);
                nightText.setText(R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, "night_mode_button");
            }
        }
    }

    /**
     * When danmu is open the item offers to close it, and the other way round, as in
     * createMenuItemView.
     */
    public void setCartoonDanmuCheck(boolean isOpen) {
        if (danmuImage != null && danmuText != null) {
            if (isOpen) {
                danmuImage.setImageResource(R.drawable.menu_danmu_close);
                danmuText.setText(R.string.close_danmu);
            } else {
                danmuImage.setImageResource(R.drawable.menu_danmu_open);
                danmuText.setText(R.string.open_danmu);
            }

        }
    }

    public void setListenerBright(ListenerBright l) {
        brightListener = l;
    }

    /**
     * Fades in only on a change from GONE to VISIBLE, so repeated calls do not restart the fade.
     */
    public void setRemindVisible(int visible) {
        if (remindLayout != null && remindLayout.getVisibility() == View.GONE && visible == View.VISIBLE) {
            remindLayout.startAnimation(remindAnimation);
        }
        if (remindLayout != null) {
            remindLayout.setVisibility(visible);
        }
    }

    @Override
    public void onEnterAnimation() {
        // A second call while an animation is running is ignored, so a double tap cannot stack
        // slide-ins.
        if (animating == true) {
            return;
        }

        animating = true;//动画正在进行

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;


                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, Util.dipToPixel(WindowCartoonRead.this.getContext(), 170), 0);
                OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2);
                translateAnimation.setInterpolator(overshootInterpolator);
                translateAnimation.setDuration(500);
                // The gift shake is left until the title bar has finished sliding in.
                shakeGiftButton();
            }
        });
        super.onEnterAnimation();
        onStartTitleAnimation(anim);

        // A fresh 200 ms fade-in, kept at full opacity once done; setRemindVisible uses it, and
        // the box is hidden again on each opening.
        remindAnimation = new AlphaAnimation(0.0f, 1.0f);
        remindAnimation.setFillAfter(true);
        remindAnimation.setDuration(200);
        remindLayout.setVisibility(View.GONE);

        //添加加入书架动画
        if (addBookImage != null) {
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            addBookImage.startAnimation(anim);
        }
    }

    @Override
    public void onCloseAnimation() {
        // Guide popups are dismissed even when the close is ignored because an animation is still
        // running.
        if (guidePopup != null) {
            guidePopup.dismiss();
        }
        if (downloadGuidePopup != null) {
            downloadGuidePopup.dismiss();
        }
        if (animating == true) {
            return;
        }
        animating = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        anim.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(anim);
        AlphaAnimation disappear = new AlphaAnimation(1.0f, 0.0f);
        disappear.setFillAfter(true);
        disappear.setDuration(200);
        // The remind box fades out over 200 ms and stays transparent afterwards because of
        // fillAfter.
        onCloseAnimation(remindLayout, disappear);
        if (addBookImage != null) {
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            addBookImage.startAnimation(anim);
        }
    }

    /**
     * Sets the top padding and resets the other three sides to zero.
     */
    public void setBarPadding(int top) {
        mTitleBarLayout.setPadding(0, top, 0, 0);
    }

    private OnClickListener topBarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view using this listener must carry an Integer tag; the cast fails otherwise.
            int id = (Integer) v.getTag();
            {
                // The vertical offset sent is the title bar's top plus its top padding, where its
                // content begins.
                int t = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
                if (menuBarListener != null) {
                    menuBarListener.onMenuBar(getId(), id, 0, t);
                }
            }
            // For the bookshelf image the listener is told first, then the image slides out right
            // and stays off-screen because of fillAfter.
            if (id == 18 && addBookImage != null) {
                Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                anim2.setFillAfter(true);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posting the removal lets the animation callback return before the view
                        // leaves its parent; clearing the field then stops later night refreshes
                        // and margin updates from touching it.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(addBookImage);
                                addBookImage = null;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
                addBookImage.startAnimation(anim2);
            }
        }
    };

    /**
     * 底部顶部监听
     */
    private ListenerMenuBar menuBarListener;

    public void setListenerMenuBar(ListenerMenuBar l) {
        menuBarListener = l;
    }

    // 章节、进度
    public void setListenerSeek(ListenerSeek l) {
        seekListener = l;
    }

    // 进度条两端的按钮
    public void setListenerSeekBtnClick(ListenerSeekBtnClick l) {
        seekBtnClickListener = l;
    }

    // 上一章、下一章
    @Override
    public void setOnClickListener(OnClickListener l) {
        chapterClickListener = l;
    }

    /**
     * 跳转重置按钮
     */
    public void setReadJumpRemind(View v, ImageView reset, TextView name, TextView curr) {
        resetButton = reset;
        chapNameText = name;
        pageCountText = curr;

        resetButton.setTag("Reset");
        resetButton.setOnClickListener(chapterClickListener);
    }

    @SuppressLint("RtlHardcoded")
    private void showDownloadGuide() {
        final View menuGuideLayout = inflate(getContext(), R.layout.cartoon_menu_download_guide_layout, null);
        downloadGuidePopup = new PopupWindow(menuGuideLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        downloadGuidePopup.setBackgroundDrawable(new BitmapDrawable());
        // measure(0, 0) asks for unspecified size, giving the popup's natural width and height
        // before it is shown.
        menuGuideLayout.measure(0, 0);
        int pLen = menuGuideLayout.getMeasuredWidth();
        int pHeight = menuGuideLayout.getMeasuredHeight();
        int[] location = new int[2];
        downloadButton.measure(0, 0);
        downloadButton.getLocationInWindow(location);
        int mDowdButtonWidth = downloadButton.getWidth();

        downloadGuidePopup.setClippingEnabled(true);
        downloadGuidePopup.setFocusable(true);
        downloadGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override

            public void onDismiss() {
                if (guidePopup != null) {
                    guidePopup.dismiss();
                }
                if (downloadGuidePopup != null) {
                    downloadGuidePopup.dismiss();
                }
            }
        });
        // The popup's left edge is placed at the button's centre minus 330/500 of the popup width,
        // and its top 10 dp above the button's bottom. A button at x=900, 80 px wide, with a 500
        // px popup gives 900 + 40 − 330 = 610.
        downloadGuidePopup.showAtLocation(downloadButton, Gravity.TOP | Gravity.LEFT, location[0] + mDowdButtonWidth / 2 - pLen * 330 / 500, location[1] + downloadButton.getHeight() - Util.dipToPixel(APP.getAppContext(), 10));
    }

    //点击事件实现方法
    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the MenuItem set in createMenuItemView.
            MenuItem item = (MenuItem) v.getTag();
            if (windowMenu != null) {
                windowMenu.onClickItem(item, v);
            }
        }
    };

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener redPointListener) {
        this.redPointListener = redPointListener;
    }

    private void initExtraViews() {

    }

    // 音乐声波按钮点击监听
    public void setAudioShowClickListener(PlayTrendsView.OnShowClickListener
                                                  listener) {
        this.audioShowClickListener = listener;
    }

    /**
     * Chooses the night or day bookshelf icon from the general night setting at call time.
     */
    private Drawable getAddBookshelfDrawable() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night) : getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
    }

    /**
     * Repaints only the views that are visible and swaps the bookshelf icon to the current mode;
     * hidden ones catch up when they are next drawn.
     */
    public void refreshWhenNightChanged() {
        if (remindLayout != null && remindLayout.getVisibility() == VISIBLE) {
            remindLayout.invalidate();
        }
        if (addBookImage != null && addBookImage.getVisibility() == VISIBLE) {
            addBookImage.setImageDrawable(getAddBookshelfDrawable());
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == VISIBLE) {
            int childCount = mTitleBarLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == VISIBLE) {
            int childCount = mButtomLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Must be set before build for the first layout; updateIvAddBookshelf applies a later change.
     */
    private boolean needAdjustPadding = false;

    public void setNeedAdjustPadding(boolean need) {
        needAdjustPadding = need;
    }

    /**
     * Recomputes the bookshelf image's top margin the same way build does, and sets the layout
     * params only when the value has changed, avoiding a needless new layout.
     */
    public void updateIvAddBookshelf() {
        if (addBookImage != null) {
            RelativeLayout.LayoutParams layoutParamsAddBook = (RelativeLayout.LayoutParams) addBookImage.getLayoutParams();
            if (layoutParamsAddBook != null) {
                int padding = 0;
                if (needAdjustPadding) {
                    padding = Util.dipToPixel2(getContext(), 40);
                } else {
                    padding = Util.dipToPixel2(getContext(), 60);
                }
                int topMargin = padding + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
                if (layoutParamsAddBook.topMargin != topMargin) {
                    layoutParamsAddBook.topMargin = topMargin;
                    addBookImage.setLayoutParams(layoutParamsAddBook);
                }
            }
        }
    }

    /**
     * Only the background drawable changes; the button stays clickable in both states.
     */
    public void setResetButtonStatus(boolean canClick) {
        if (resetButton == null) {
            return;
        }
        if (canClick) {
            resetButton.setBackgroundResource(R.drawable.menu_read_seek_back);
        } else {
            resetButton.setBackgroundResource(R.drawable.menu_read_seek_back2);
        }
    }

    public interface MenuOpenCloseListener {
        void menuOpen();

        void menuClose();
    }


}
