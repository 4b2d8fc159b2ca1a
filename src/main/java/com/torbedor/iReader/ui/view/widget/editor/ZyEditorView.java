/*
 * Hosts a comment editor's control bar plus an emoji panel that takes the soft keyboard's place,
 * swapping between the two. A global-layout listener compares the visible window height across
 * layout passes to detect the keyboard opening and closing. It stores the measured keyboard height
 * through ZyEditorHelper and sizes the emoji panel to match, so the bar stays at the same height.
 * One of the initControlBar variants must run before the view is shown: it picks the full-screen
 * bar or the bar with its own input box and binds the ZyEditText and buttons. Until then
 * setVisibility forces GONE. The host must forward onResume, onPause and onMultiWindowModeChanged,
 * and clicks reach the interact listener only after the length, network and image-permission
 * checks pass.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutConfig;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 书摘评论、划线点评、书评 键盘的弹出/关闭 之 监听等处理
 */
public class ZyEditorView extends FrameLayout implements View.OnClickListener {
    /**
     * 键盘/表情切换的按钮图标状态
     */
    private static final int STATE_KEYBOARD = 1; //!> 键盘状态
    /**
     * The state names the icon on the switch button, not what is on screen. In applyState,
     * STATE_KEYBOARD shows the emoji panel and hides the keyboard, so the button offers the
     * keyboard; STATE_EMOT opens the keyboard and hides the panel.
     */
    private static final int STATE_EMOT = 2; //!> 表情状态
    /**
     * controlBarMode holds one of these two modes, or -1 until an initControlBar variant has run.
     */
    private static final int MODE_FULLSCREEN = 1; //!> 全屏的编辑框（表情、插入书籍、插入图片、文字样式等功能）
    private static final int MODE_WITH_EDIT = 2; //!> 含输入框的编辑框（仅键盘、表情功能）

    /**
     * Delay in milliseconds before the single retry when showSoftInput reports failure.
     */
    private static final int KEYBOARD_DELAY = 400;

    /**
     * Seeded from ZyEditorHelper's stored height. layoutEmotPanel overwrites it with whatever
     * height it applies, which can be 0 or the default panel height.
     */
    private int keyboardHeight;
    /**
     * 上次视窗高度（用于区分是键盘的弹出和关闭）
     */
    private int lastWindowHeight;

    /**
     * 进入多窗状态前保存的上次视窗高度
     */
    private int savedWindowHeight;


    /**
     * Set by onPause only while the view is visible. It stops onAttachedToWindow from registering
     * the layout listener, leaving that to onResume.
     */
    private boolean wasPaused;
    /**
     * Set from onMultiWindowModeChanged, or turned on by updateMultiWindowState. While true,
     * keyboard detection is skipped and the panel uses fixed heights.
     */
    private boolean inMultiWindow;
    // UI
    private View controlBar;// ControlBar (填充内容、按钮等)
    private ImageView switchButton; // 切换 按钮
    private TextView submitButton; // 提交（发布）按钮
    private View adjustStub; // 特殊处理键盘弹出与输入框距底部距离一致的 控件
    private ImageView insertImgButton; //  插入图片 按钮，仅划线书摘编辑框
    private ImageView insertBookButton; //  插入书籍 按钮
    private View styleButton; // 切换 按钮，文字样式，仅划线书摘编辑框
    private ImageView boldButton; // 加粗 文字样式 按钮，仅划线书摘编辑框
    private ImageView redButton; // 红色 文字样式 按钮，仅划线书摘编辑框
    private TextView countView; // 余下输入字数
    private ZyEditorEmotView emotView;
    private InputMethodManager inputMethodManager;
    private ZyEditText editText; // 外部ZyEditText
    private boolean hasInsertImgAuth; // 插入图片是否有权限
    private String insertImgAuthToast; // 插入图片权限提示语
    private String bookId; // 编辑器所属的bookId
    private String bookName; // 编辑器所属的bookName
    private String cacheKey; // 回复编辑框缓存区分Key
    /**
     * Created lazily on the first auth request and reused for later ones.
     */
    private HttpChannel authChannel; // 权限请求channel
    /**
     * Blocks overlapping auth requests; it is cleared on the UI thread when the request fails or
     * its data arrives.
     */
    private boolean authRequesting;
    private int maxCount; // 输入最大字数
    private int overflowCountColor; // 余下输入字数 模式：超过最大限制
    private int normalCountColor;    // 余下输入字数 模式：未超过最大限制
    /**
     * Applied as a colour filter to dim the insert buttons while they are unavailable, either
     * because of overflow or because image permission is missing.
     */
    private int iconTintColor;
    /**
     * Chooses per-screen behaviour: 1 is the underline-excerpt editor, 98 the book-review editor,
     * and 3 and 99 are special-cased in several branches.
     */
    private int entrance;
    private Context context;
    /**
     * Remembers which observer the listener was added to, because getViewTreeObserver can return a
     * different object after the view is reattached.
     */
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ZyEditorHelper.IUIListener uiListener;
    /**
     * Makes uiListener.show fire once per showing; setVisibility(VISIBLE) resets it.
     */
    private boolean uiShown;
    private int currentState;
    /**
     * Bottom inset subtracted from the measured keyboard height. It is 0 in landscape, in
     * multi-window, outside an Activity, or when the value read exceeds navigationBarHeight.
     */
    private int bottomInset;
    private int navigationBarHeight;
    private int controlBarMode;
    /**
     * 接口回调（提交）
     */
    private ZyEditorHelper.IInteractListener interactListener;
    /**
     * When set for entrance 99, it is passed to setMaxLength and no count view is bound.
     */
    @VersionCode(750)
    private String maxCountPrompt;

    public ZyEditorView(Context context) {
        super(context);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the shared layout that holds both control bars and the emoji panel. Which bar is
     * shown, and every listener, is decided later by an initControlBar variant.
     */
    private void initView(Context ctx) {
        context = ctx;
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        normalCountColor = getResources().getColor(R.color.color_59222222);
        overflowCountColor = getResources().getColor(R.color.color_FFE8554D);
        iconTintColor = getResources().getColor(R.color.color_80FFFFFF);
        navigationBarHeight = ZyEditorHelper.getNavigationHeight(context);
        // The extra 1dp of tolerance lets an inset equal to the navigation bar height pass the
        // check in updateBottomInset.
        navigationBarHeight += Util.dipToPixel2(1);
        View view = LayoutInflater.from(context).inflate(R.layout.zyeditor_layout, null);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emotView = (ZyEditorEmotView) findViewById(R.id.zyeditor_emot_layout);
        wasPaused = false;
        inMultiWindow = false;
        // -1 marks the view as not yet configured, so setVisibility keeps it GONE and none of the
        // null editor fields are touched.
        controlBarMode = -1;
    }

    /**
     * Sets currentState and swaps the keyboard and the emoji panel to match. The switch icon shows
     * the opposite action, with separate drawables for full-screen mode.
     */
    private void applyState(int state) {
        currentState = state;
        if (STATE_KEYBOARD == currentState) {
            switchButton.setImageResource(MODE_FULLSCREEN == controlBarMode
                    ? R.drawable.zyeditor_switch_keyboard_fullscreen : R.drawable.zyeditor_switch_keyboard);
            emotView.showEmot();
            hideKeyboard();
        } else if (STATE_EMOT == currentState) {
            showKeyboard();
            switchButton.setImageResource(MODE_FULLSCREEN == controlBarMode
                    ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
            emotView.hideEmot();
        }

        // In multi-window the panel is always resized, because window-height detection is off
        // there. When the emoji panel is requested but has been collapsed to height 0 (after back
        // or a keyboard close in full-screen mode), it would stay invisible unless it is resized
        // here.
        if (isInMultiWindowMode()
                || (STATE_KEYBOARD == currentState && emotView.getLayoutParams().height == 0)) {
            layoutEmotPanel(computeKeyboardHeight());
        }
    }

    /**
     * Only the switch to the emoji panel is reported to EditorStats.
     */
    private void toggleState() {
        if (STATE_KEYBOARD == currentState) {
            applyState(STATE_EMOT);
        } else {
            applyState(STATE_KEYBOARD);
            EditorStats.onSwitchEmot(entrance, isIdeaInBook());
        }
    }

    /**
     * True only when a submit button was bound and is visible; in full-screen mode that needs
     * canSubmitInBook. checkSubmit uses it to skip the network check.
     */
    public boolean isIdeaInBook() {
        return (submitButton != null && submitButton.getVisibility() == View.VISIBLE);
    }

    /**
     * The switch button uses a 200ms quick-click window and the other buttons use Util's default.
     * Each insert or submit action reaches interactListener only after its check method returns
     * true.
     */
    @Override
    public void onClick(View v) {
        if (v == switchButton) {
            if (!Util.inQuickClick(200)) {
                toggleState();
            }
        } else if (v == submitButton) {
            if (!Util.inQuickClick() && checkSubmit()) {
                if (interactListener != null) {
                    interactListener.submit(this, editText.getTextFormated());
                }
            }
        } else if (v == adjustStub) {
            // Tapping the adjust stub closes the editor; setVisibility(INVISIBLE) also hides the
            // keyboard and notifies uiListener.
            setVisibility(View.INVISIBLE);
        } else if (v == insertImgButton) {
            if (!Util.inQuickClick() && checkInsertImgAllowed()) {
                if (interactListener != null) {
                    interactListener.insertImg(this);
                }
            }
        } else if (v == insertBookButton) {
            if (!Util.inQuickClick() && checkInsertBookAllowed()) {
                if (interactListener != null) {
                    interactListener.insertBook(this, editText.getBookIds());
                }
            }
        } else if (v == styleButton) {
            if (!Util.inQuickClick()) {
                showStyleButtons();
            }
        } else if (v == boldButton) {
            if (!Util.inQuickClick()) {
                toggleBoldStyle();
            }
        } else if (v == redButton) {
            if (!Util.inQuickClick()) {
                toggleRedStyle();
            }
        } else if (v == editText) {
            // Tapping the text while the panel is collapsed restores the panel height and reopens
            // the keyboard.
            showKeyboardIfHidden();
        }
    }

    @Override
    public void setVisibility(int nVisibility) {
        // Before configuration, every visibility request becomes GONE.
        if (controlBarMode == -1) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(nVisibility);
            if (nVisibility == View.VISIBLE) {
                uiShown = false;
                EditorViewStats.resetUiState();
                updateMultiWindowState();
                updateBottomInset();
                // currentState is set before layoutEmotPanel so computeKeyboardHeight sees the
                // keyboard state. In multi-window or full-screen landscape that gives 0, a
                // collapsed panel under the opening keyboard; otherwise it gives the stored
                // keyboard height.
                currentState = STATE_EMOT;
                layoutEmotPanel(computeKeyboardHeight());
                // The edit text is focused before applyState so showSoftInput has a focused
                // target. editText is non-null only after an initControlBar variant has run.
                editText.requestFocus();
                applyState(STATE_EMOT);
                EditorStats.onEditorShow(entrance, isIdeaInBook());
            } else {
                // Focus is cleared before the keyboard is hidden, and uiListener.hide is called
                // for every non-VISIBLE value, including INVISIBLE and GONE.
                editText.clearFocus();
                hideKeyboard();
                if (uiListener != null) {
                    uiListener.hide();
                }
            }
        }
    }

    /**
     * Acts only after onPause saw the view visible. If the keyboard was up with the panel sized,
     * focus and the keyboard are restored after 200ms. The listener registration is then pushed to
     * 500ms so the layout passes from reopening the keyboard come before the listener returns;
     * otherwise it is posted with no delay.
     */
    public void onResume() {
        if (wasPaused) {
            updateBottomInset();
            wasPaused = false;
            int delayTime = 0;
            if (getVisibility() == VISIBLE && emotView.getLayoutParams().height > 0) {
                if (STATE_EMOT == currentState) {
                    delayTime = 500;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editText.requestFocus();
                            applyState(currentState);
                        }
                    }, 200);
                } else {
                    editText.requestFocus();
                }
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerLayoutListener();
                }
            }, delayTime);
        }
    }

    /**
     * Saves the draft under the entrance key, then removes the layout listener before hiding the
     * keyboard. Without that order, the height increase from hiding would reach
     * updateKeyboardState and collapse the panel or hide the editor.
     */
    public void onPause() {
        if (getVisibility() == VISIBLE) {
            wasPaused = true;
            editText.saveCache(entrance);
            unregisterLayoutListener();
            if (STATE_EMOT == currentState && emotView.getLayoutParams().height > 0) {
                hideKeyboard();
            }
        }
    }

    /**
     * Entering multi-window saves lastWindowHeight, and leaving restores it. This is needed
     * because layoutEmotPanel resets the field to 0 and multi-window heights differ.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        inMultiWindow = isInMultiWindowMode;
        if (inMultiWindow) {
            savedWindowHeight = lastWindowHeight;
        }
        if (getVisibility() == VISIBLE) {
            int keyboardHeight = computeKeyboardHeight();
            layoutEmotPanel(keyboardHeight);
            // The keyboard is reopened when it was up with the panel sized, or when the helper's
            // stored height is -1. In the -1 case layoutEmotPanel only adjusts the margin and
            // returns.
            if ((STATE_EMOT == currentState && emotView.getLayoutParams().height > 0) || -1 == keyboardHeight) {
                editText.requestFocus();
                applyState(currentState);
            }
        }
        if (!inMultiWindow) {
            lastWindowHeight = savedWindowHeight;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When rotating to landscape, the keyboard is reshown if it was up. When rotating back, a
        // panel still at the default landscape height is resized to the stored keyboard height,
        // but only in emoji state outside multi-window.
        if (getVisibility() == VISIBLE) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (STATE_EMOT == currentState && emotView.getLayoutParams().height > 0) {
                    showKeyboard();
                }
            } else if (STATE_KEYBOARD == currentState && !isInMultiWindowMode()
                    && EmotLayoutConfig.sDefaultHeight == emotView.getLayoutParams().height) {
                layoutEmotPanel(computeKeyboardHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the keyboard is hidden, so the resulting layout change
        // cannot run updateKeyboardState on a detaching view.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
        hideKeyboard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While paused, registration waits for onResume.
        if (!wasPaused) {
            registerLayoutListener();
        }
    }

    /**
     * Gets the InputMethodManager lazily from the application context. If showSoftInput returns
     * false, for example before the view is ready, it retries once after KEYBOARD_DELAY. Runtime
     * exceptions from the input method service are swallowed.
     */
    private void showKeyboard() {
        if (context != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            try {
                boolean ret = inputMethodManager.showSoftInput(editText, 0);
                if (!ret) {
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputMethodManager.showSoftInput(editText, 0);
                        }
                    }, KEYBOARD_DELAY);
                }
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Hides the keyboard only when the input method manager reports itself active, using the edit
     * text's window token.
     */
    private void hideKeyboard() {
        if (context != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /*
     *  根据可见窗口高度的变化判断键盘的弹出与收起
     **/
    private void updateKeyboardState() {
        // Skipped in multi-window, where the panel uses fixed heights instead of measured ones.
        if (getVisibility() != VISIBLE || isInMultiWindowMode()) {
            return;
        }
        Rect r = new Rect();
        getRootView().getWindowVisibleDisplayFrame(r);
        int windowVisibleDisplayHeight = r.bottom - r.top;
        int screenHeight = getRootView().getHeight();
        int diffWindowDisplay = 0;//视图高度相差
        // A zero lastWindowHeight means layoutEmotPanel just reset the baseline. The diff is then
        // the whole visible height: on a 2000px screen with 1900 visible it is rejected by the 80%
        // check, so this pass only records the baseline.
        if (0 == lastWindowHeight) {
            lastWindowHeight = windowVisibleDisplayHeight;
            diffWindowDisplay = lastWindowHeight;
        } else {
            diffWindowDisplay = lastWindowHeight - windowVisibleDisplayHeight;
            lastWindowHeight = windowVisibleDisplayHeight;
        }

        // 若键盘弹出高度小于屏幕1/4直接停止，防止误判
        if (Math.abs(diffWindowDisplay) * 4 < screenHeight) {
            return;
        }

        // Example: screen 2000, last 1900, now 1100 gives a diff of 800. Since 800*4 >= 2000 and
        // 800 <= 1600, it counts as the keyboard opening. A diff above 1600 is discarded.
        if (diffWindowDisplay > screenHeight * 0.8) {
            return;
        }

        if (diffWindowDisplay > 0) {
            int screenHight = screenHeight;
            int statusBarHeight = 0;
            // Raw keyboard height is the screen height minus the visible height; with the numbers
            // above, 2000 - 1100 = 900.
            int keyboardHeight = screenHight - lastWindowHeight;
            // Status bar height to subtract: in landscape only when the read config shows system
            // bars; in portrait from PluginRely for transparent-status-bar activities, else from
            // the top of the root view's mFrameOffsets field read via Util.getField. If that read
            // fails, it stays 0.
            if (ZyEditorHelper.isLandscape()) {
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
            } else {
                if (context instanceof ActivityBase && ((ActivityBase) context).isTransparentStatusBarAble()) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                } else {
                    try {
                        Object object = Util.getField(this.getRootView(), "mFrameOffsets");
                        if (object != null && object instanceof Rect) {
                            Rect rect = (Rect) object;
                            statusBarHeight = rect.top;//没有隐藏，减去系统状态栏占的高！！！
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (bottomInset == 0) {
                updateBottomInset();
            }
            keyboardHeight -= statusBarHeight;
            keyboardHeight -= bottomInset;
            // With a 60px status bar and no inset, 900 becomes 840. The new height is stored
            // globally and the panel resized only when it changed; computeKeyboardHeight then
            // reads the stored value back outside multi-window and full-screen landscape.
            if (keyboardHeight != this.keyboardHeight) {
                this.keyboardHeight = keyboardHeight;
                ZyEditorHelper.setKeyboardHeight(this.keyboardHeight);
                layoutEmotPanel(computeKeyboardHeight());
            }
            // A keyboard opened by any means, such as tapping the text, brings the state back to
            // keyboard-up.
            if (currentState != STATE_EMOT) {
                applyState(STATE_EMOT);
            }
            if (!uiShown && uiListener != null) {
                // The first argument is the top of the control bar in window terms, for example
                // 1100 - 120 + 60 = 1040, and the second is the keyboard height. It is sent once
                // per showing.
                uiListener.show(windowVisibleDisplayHeight - controlBar.getHeight() + statusBarHeight, this.keyboardHeight);
                uiShown = true;
            }
        } else {
            // A negative diff means the keyboard closed. If the emoji panel is not in use,
            // full-screen mode collapses the panel to 0 and the bar with its own input box hides
            // the whole editor. If the panel is showing, nothing changes.
            if (emotView.isEmotHidden()) {
                if (MODE_FULLSCREEN == controlBarMode) {
                    layoutEmotPanel(0);
                } else {
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 注册整个键盘开关的全局布局监听
     */
    private void registerLayoutListener() {
        // If the observer changed since the last registration, the listener is first removed from
        // the old one. It is then added only when none exists, so repeated calls do not stack
        // listeners.
        if (null == viewTreeObserver || getViewTreeObserver() != viewTreeObserver) {
            unregisterLayoutListener();
            viewTreeObserver = getViewTreeObserver();
        }
        if (null == globalLayoutListener) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateKeyboardState();
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * 取消全局布局监听
     */
    private void unregisterLayoutListener() {
        if (null != globalLayoutListener) {
            if (null != viewTreeObserver && viewTreeObserver.isAlive()) {
                // API 16 added removeOnGlobalLayoutListener; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
                }
            }
            // The listener is dropped even when the observer is no longer alive, so the next
            // register builds and adds a new one.
            globalLayoutListener = null;
        }
    }

    private void updateMultiWindowState() {
        // Only turns the flag on, by asking the current ActivityBase. Turning it off happens
        // through onMultiWindowModeChanged.
        if (!inMultiWindow) {
            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
            }
        }
    }

    public boolean isInMultiWindowMode() {
        return inMultiWindow;
    }

    private int computeKeyboardHeight() {
        // In multi-window or full-screen landscape the panel gets 0 while the keyboard is up and
        // EmotLayoutConfig.sDefaultHeight while emoji show. Otherwise it always gets the stored
        // keyboard height, which may be -1.
        return (isInMultiWindowMode() || (MODE_FULLSCREEN == controlBarMode && ZyEditorHelper.isLandscape()))
                ? (STATE_EMOT == currentState ? 0 : EmotLayoutConfig.sDefaultHeight) : ZyEditorHelper.getKeyboardHeight();
    }

    private void updateBottomInset() {
        bottomInset = 0;
        // Only portrait, single-window Activity contexts read the inset. The bottom of
        // mFrameOffsets is kept only when it fits within navigationBarHeight, and errors leave it
        // at 0.
        if (ZyEditorHelper.isLandscape() || isInMultiWindowMode() || !(context instanceof Activity)) {
            return;
        }
        try {
            Object object = Util.getField(getRootView(), "mFrameOffsets");
            if (object != null && object instanceof Rect) {
                Rect rect = (Rect) object;
                bottomInset = rect.bottom;
                if (bottomInset > navigationBarHeight) {
                    bottomInset = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    private void layoutEmotPanel(int keyboardHeight) {
        // Resizing the panel changes the layout, so the detection baseline is reset and the next
        // layout pass re-records it instead of reading the resize as a keyboard event.
        lastWindowHeight = 0;
        // For -1, the panel is left as is; the bar with its own input box is pushed up with a
        // 400dp bottom margin, which a later sized call clears.
        if (-1 == keyboardHeight) {
            if (MODE_WITH_EDIT == controlBarMode) {
                ((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }

        this.keyboardHeight = keyboardHeight;
        int paddingBottom = 0;
        // Only in ActivityCartoon with immersive reading enabled does the panel get bottom padding
        // equal to the inset, which is added to its height. Any earlier padding is removed
        // otherwise.
        if (bottomInset > 0 && APP.getCurrActivity() != null
                && APP.getCurrActivity() instanceof ActivityCartoon
                && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            paddingBottom = bottomInset;
            emotView.setPadding(0, 0, 0, paddingBottom);
        } else {
            if (emotView.getPaddingBottom() > 0) {
                emotView.setPadding(0, 0, 0, 0);
            }
        }
        keyboardHeight += paddingBottom;
        // Nothing is relaid when the height is unchanged. In full-screen mode this view's own
        // height becomes bar plus panel, for example 120 + 840 = 960; the bar with its own input
        // box only clears its margin.
        if (emotView.getLayoutParams().height != keyboardHeight) {
            emotView.getLayoutParams().height = keyboardHeight;
            if (MODE_FULLSCREEN == controlBarMode) {
                getLayoutParams().height = controlBar.getLayoutParams().height + keyboardHeight;
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBar.getLayoutParams();

                if (params.bottomMargin > 0) {
                    params.bottomMargin = 0;
                }
            }
            // A non-empty panel refreshes its own layout, while a collapsed one asks this view to
            // relayout.
            if (keyboardHeight > 0) {
                emotView.refreshLayout();
            } else {
                requestLayout();
            }
        }
    }

    /* 点击表情，插入到输入框 */
    public void clickEmot(EmotPackInfo packInfo, EmotInfo info) {
        EditorStats.onEmotClick(entrance, isIdeaInBook(), info);
        if (ZyEditorHelper.checkItemClick(packInfo, info, bookId, bookName, entrance)) {// 加入bookid
            ZyEditorHelper.EmotSaveFormat data = new ZyEditorHelper.EmotSaveFormat();
            data.emotId = info.id;
            data.packId = packInfo.id;
            data.name = info.name;
            data.width = packInfo.show_width;
            data.height = packInfo.show_height;
            data.type = packInfo.type;
            data.strChar = info.sticker_str;
            editText.inputEmot(data, 3 == entrance);
        }
    }

    public void delEmot() {
        editText.delEmot();
    }

    /**
     * Wraps the chosen book into a BookInsertInfo and passes it to the edit text.
     */
    public void inputBookItem(int bookId, String bookName, String author, String imageUrl) {
        BookInsertInfo item = new BookInsertInfo();
        item.bookId = bookId;
        item.bookName = bookName;
        item.author = author;
        item.pic = imageUrl;
        editText.inputBookItem(item);
    }

    public void inputImg(String picUrl, String id) {
        editText.inputImg(picUrl, id);
    }

    /**
     * Stores the book context used by emoji clicks and passes it on to the emoji panel.
     */
    public void initBEvent(String bookId, String bookName, int entrace) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.entrance = entrace;
        emotView.initBEvent(bookId, bookName, entrace);
    }

    /**
     * Sets up the full-screen bar around an external ZyEditText and count view, and must be called
     * before the view is shown. Entrance 1 gets image, book and style buttons wired to the edit
     * text's style and overflow callbacks, entrance 98 only the book button, and other entrances
     * no insert buttons.
     */
    public void initControlBar(int entrace, ZyEditText editText, int maxLength,
                               TextView countView, ZyEditorHelper.IInteractListener listener, boolean canSubmitInBook) {
        controlBarMode = MODE_FULLSCREEN;
        entrance = entrace;
        maxCount = maxLength;
        interactListener = listener;
        // ControlBar
        this.editText = editText;
        controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
        controlBar.setVisibility(View.VISIBLE);
        switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_fullscreen);
        if (canSubmitInBook) {
            submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_fullscreen);
            findViewById(R.id.zyeditor_stub_submit).setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        }
        this.countView = countView;
        countView.setText(String.format(getResources().getString(R.string.editor_count_default), String.valueOf(maxLength)));
        if (1 == entrace) { // 划线书摘编辑框
            insertImgButton = (ImageView) findViewById(R.id.zyeditor_iv_insert_img);
            insertImgButton.setVisibility(View.VISIBLE);
            // The image button starts dimmed, and without permission, until initAuthInsertImg or
            // the auth request clears the tint.
            insertImgButton.setColorFilter(iconTintColor);
            hasInsertImgAuth = false;
            insertBookButton = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookButton.setVisibility(View.VISIBLE);
            styleButton = findViewById(R.id.zyeditor_iv_style);
            styleButton.setVisibility(View.VISIBLE);
            boldButton = (ImageView) findViewById(R.id.zyeditor_iv_style_bold);
            redButton = (ImageView) findViewById(R.id.zyeditor_iv_style_red);
            editText.setZyUIUpdateListener(new ZyEditText.ZyUIUpdateListener() {
                @Override
                public void onBoldChanged(boolean bold) {
                    updateBoldStyle(bold);
                }

                @Override
                public void onRedChanged(boolean red) {
                    updateRedStyle(red);
                }

                @Override
                public void onBookOverflow(boolean overflow) {
                    setInsertBookOverflow(overflow);
                }

                @Override
                public void onImgOverflow(boolean overflow) {
                    setInsertImgOverflow(overflow);
                }
            });
            editText.updateCursor(false);
        } else if (98 == entrace) { // 书评编辑框
            insertBookButton = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookButton.setVisibility(View.VISIBLE);
            editText.setZyUIUpdateListener(new ZyEditText.ZyUIUpdateListener() {
                @Override
                public void onBoldChanged(boolean b) {
                }

                @Override
                public void onRedChanged(boolean b) {
                }

                @Override
                public void onBookOverflow(boolean overflow) {
                    setInsertBookOverflow(overflow);
                }

                @Override
                public void onImgOverflow(boolean b) {
                }
            });
        }
        bindListeners();
    }

    // 划线书摘初始化鉴权
    public void initAuthInsertImg(boolean hasAuth, String authTips) {
        if (insertImgButton != null) {
            hasInsertImgAuth = hasAuth;
            if (hasAuth) {
                insertImgButton.clearColorFilter();
            } else if (StringUtil.isEmpty(authTips)) {
                requestInsertImgAuth();
            } else {
                hasInsertImgAuth = false;
                insertImgAuthToast = authTips;
            }
        }
    }

    /**
     * Builds the channel once, and its callbacks switch to the UI thread before touching fields.
     * The response's body.caUpImg grants permission, and upImgToast, or a default string, explains
     * a denial. A JSON error leaves permission off with an empty toast, so the next click requests
     * again.
     */
    private void requestInsertImgAuth() {
        if (authChannel == null) {
            authChannel = new HttpChannel();
            authChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientHandle channel, int eventType, final Object data) {
                    switch (eventType) {
                        case 0: // 请求失败
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    authRequesting = false;
                                }
                            });
                            break;
                        case 5: // 收到返回数据
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject json = new JSONObject(String.valueOf(data)).getJSONObject("body");
                                        hasInsertImgAuth = json.optBoolean("caUpImg");
                                        insertImgAuthToast = json.optString("upImgToast");
                                        if (!hasInsertImgAuth && StringUtil.isEmpty(insertImgAuthToast)) {
                                            insertImgAuthToast = APP.getString(R.string.editor_insertimg_auth_default);
                                        }
                                    } catch (JSONException e) {
                                        hasInsertImgAuth = false;
                                        insertImgAuthToast = "";
                                    }
                                    if (hasInsertImgAuth) {
                                        insertImgButton.clearColorFilter();
                                    }
                                    authRequesting = false;
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        if (!authRequesting) {
            // Any request still on the channel is cancelled before the new one starts.
            authChannel.cancel();
            authRequesting = true;
            authChannel.getUrlString(URL.appendURLParam(URL.URL_EDITOR_TOPIC_AUTH));
        }
    }

    /**
     * Sets up the bar with its own input box, using the layout's internal edit text with Enter
     * disabled. Entrance 3 gets no count view and a different submit label.
     */
    public void initControlBar(int entrace, int maxLength, ZyEditorHelper.IInteractListener listener) {
        controlBarMode = MODE_WITH_EDIT;
        entrance = entrace;
        maxCount = maxLength;
        interactListener = listener;
        // ControlBar
        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(View.VISIBLE);
        adjustStub.setVisibility(View.VISIBLE);
        editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();
        switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
        submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
        if (3 != entrance) {
            countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
            submitButton.setText(getResources().getString(R.string.editor_submit));
        } else {
            submitButton.setText(getResources().getString(R.string.editor_danmu_submit));
        }
        bindListeners();
    }

    @VersionCode(750)
    public void initControlBarNotFullScreen(int entrace, int maxLength, boolean needEmot, String submitText,
                                            String maxCountPrompt, ZyEditorHelper.IInteractListener listener) {
        // Only entrance 99 uses the custom submit text, the optional emoji switch and the prompt;
        // every other entrance falls back to initControlBar.
        if (99 == entrace) {
            controlBarMode = MODE_WITH_EDIT;
            entrance = entrace;
            maxCount = maxLength;
            interactListener = listener;
            // ControlBar
            controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
            adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
            controlBar.setVisibility(View.VISIBLE);
            adjustStub.setVisibility(View.VISIBLE);
            editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
            editText.disableKeyEventEnter();
            switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
            if (!needEmot) {
                switchButton.setVisibility(View.GONE);
                // With the switch hidden, the right padding is set equal to the left padding.
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                        editText.getPaddingLeft(), editText.getPaddingBottom());
            }
            submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
            if (StringUtil.isEmpty(submitText)) {
                submitButton.setText(getResources().getString(R.string.editor_submit));
            } else {
                submitButton.setText(submitText);
            }
            if (StringUtil.isEmpty(maxCountPrompt)) {
                countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
            } else {
                this.maxCountPrompt = maxCountPrompt;
            }
            bindListeners();
        } else {
            initControlBar(entrace, maxLength, listener);
        }
    }

    @VersionCode(750)
    public ZyEditText getViewEditText() {
        return editText;
    }

    @VersionCode(790)
    public int getControlBarHeight() {
        return controlBar != null ? controlBar.getHeight() : 0;
    }

    public boolean isModeFullScreen() {
        return MODE_FULLSCREEN == controlBarMode;
    }

    public void updateEditTextHint(String cachKey, String hint) {
        // Clears the text and sets the hint only when the key differs or either key is null.
        // Calling it twice with the same non-null key keeps the typed text.
        if (null != editText && (null == this.cacheKey || null == cachKey || !cachKey.equals(this.cacheKey))) {
            this.cacheKey = cachKey;
            editText.setText("");
            editText.setHint(hint);
        }
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        uiListener = listener;
    }

    @VersionCode(742)
    public void setInteractListener(ZyEditorHelper.IInteractListener listener) {
        this.interactListener = listener;
    }


    /**
     * Optional buttons are null-checked because each mode binds only some of them. Submit starts
     * disabled until non-blank text appears. The edit text enforces a length limit only for
     * entrance 3, and for 99 with a prompt; other entrances rely on checkSubmit.
     */
    private void bindListeners() {
        switchButton.setOnClickListener(this);
        if (null != submitButton) {
            submitButton.setOnClickListener(this);
            submitButton.setEnabled(false);
        }
        if (null != adjustStub) {
            adjustStub.setOnClickListener(this);
        }
        if (null != insertImgButton) {
            insertImgButton.setOnClickListener(this);
        }
        if (null != insertBookButton) {
            insertBookButton.setOnClickListener(this);
        }
        if (null != styleButton) {
            styleButton.setOnClickListener(this);
        }
        if (null != boldButton) {
            boldButton.setOnClickListener(this);
        }
        if (null != redButton) {
            redButton.setOnClickListener(this);
        }
        emotView.setEntrance(entrance);
        if (3 == entrance) {
            editText.setMaxLength(maxCount, getResources().getString(R.string.editor_danmu_input_limits));
        } else if (99 == entrance && !StringUtil.isEmpty(maxCountPrompt)) {
            editText.setMaxLength(maxCount, maxCountPrompt);
        }
        editText.setOnClickListener(this);
        editText.setZyOnLongClickListener(new ZyEditText.ZyOnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showKeyboardIfHidden();
                return false;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean postEvent = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back while the emoji panel is open is consumed. Full-screen mode collapses
                    // the panel and returns to keyboard state without opening the keyboard, and
                    // the bar with its own input box hides the editor; any other key falls
                    // through.
                    if (keyCode == KeyEvent.KEYCODE_BACK && STATE_KEYBOARD == currentState) {
                        if (emotView.getLayoutParams().height > 0) {
                            if (isModeFullScreen()) {
                                layoutEmotPanel(0);
                                currentState = STATE_EMOT;
                                switchButton.setImageResource(MODE_FULLSCREEN == controlBarMode
                                        ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
                                emotView.hideEmot();
                            } else {
                                setVisibility(View.INVISIBLE);
                            }
                            postEvent = true;
                        }
                    }
                }
                return postEvent;
            }
        });
        editText.setZyTextWatcher(new ZyEditText.ZyTextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != submitButton) {
                    if (s.toString().trim().length() == 0) {
                        submitButton.setEnabled(false);
                    } else {
                        submitButton.setEnabled(true);
                    }
                }
                if (null != countView) {
                    int lenInput = editText.getLengthFormated();
                    // Full-screen mode always shows "length/max", coloured red past the limit.
                    if (MODE_FULLSCREEN == controlBarMode) {
                        String strCount = lenInput + "/" + maxCount;
                        countView.setText(strCount);
                        if (lenInput > maxCount) {
                            countView.setTextColor(overflowCountColor);
                        } else {
                            countView.setTextColor(normalCountColor);
                        }
                    } else {
                        // The bar with its own input box shows the remainder only near or past the
                        // limit. With max 100, length 95 shows 5, 150 shows -50, 250 shows -99+,
                        // and 80 hides the count.
                        int leftInput = maxCount - lenInput;
                        if (leftInput < 11 && leftInput >= 0) {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText(String.valueOf(leftInput));
                            countView.setTextColor(normalCountColor);
                        } else if (leftInput < 0) {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText(leftInput >= -99 ? String.valueOf(leftInput) : "-99+");
                            countView.setTextColor(overflowCountColor);
                        } else {
                            countView.setVisibility(View.GONE);
                        }

                        // After the count appears, the edit text is grown so it fits the count and
                        // switch button stacked. This is posted so the new view has been measured.
                        if (countView.getVisibility() == View.VISIBLE && (countView.getHeight() == 0
                                || editText.getHeight() < countView.getHeight() + switchButton.getHeight())) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    int minHeight = countView.getHeight() + switchButton.getHeight();
                                    if (editText.getHeight() < minHeight) {
                                        editText.setMinHeight(minHeight);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Hiding runs first, then focus and text are cleared.
     */
    public void disapear() {
        setVisibility(View.INVISIBLE);
        editText.clearFocus();
        editText.setText("");
    }


    /**
     * Deletes the saved draft for this entrance once the host reports the submission succeeded.
     */
    public void submitSuccess() {
        editText.deleteCache(entrance);
    }

    /* 文字样式管理，仅划线书摘使用 */
    private void showStyleButtons() {
        EditorStats.onStyleClick();
        styleButton.setVisibility(View.GONE);
        boldButton.setVisibility(View.VISIBLE);
        redButton.setVisibility(View.VISIBLE);
        updateBoldStyle(editText.isCurCursorBold());
        updateRedStyle(editText.isCurCursorRed());
        int distanceBold = Util.dipToPixel2(7);
        int distanceRed = Util.dipToPixel2(14);
        ObjectAnimator boldAlpha = ObjectAnimator.ofFloat(boldButton, "alpha", 0f, 1f);
        ObjectAnimator boldTranslationX = ObjectAnimator.ofFloat(boldButton, "translationX", -distanceBold, 0f);
        ObjectAnimator redAlpha = ObjectAnimator.ofFloat(redButton, "alpha", 0f, 1f);
        ObjectAnimator redTranslationX = ObjectAnimator.ofFloat(redButton, "translationX", -distanceRed, 0f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.play(boldAlpha).with(boldTranslationX).with(redAlpha).with(redTranslationX);
        animSet.start();
    }

    /**
     * The button tag caches the last overflow flag, with null read as false. The tint changes only
     * when the flag flips, and a hidden button is ignored.
     */
    private void setInsertBookOverflow(boolean overflow) {
        if (insertBookButton.getVisibility() == View.VISIBLE) {
            boolean oldOverflow = false;
            if (insertBookButton.getTag() != null && (boolean) insertBookButton.getTag()) {
                oldOverflow = true;
            }
            if (oldOverflow != overflow) {
                if (overflow) {
                    insertBookButton.setColorFilter(iconTintColor);
                } else {
                    insertBookButton.clearColorFilter();
                }
                insertBookButton.setTag(overflow);
            }
        }
    }

    private void setInsertImgOverflow(boolean overflow) {
        // Skipped without image permission, so an overflow change cannot clear the no-auth tint.
        if (insertImgButton.getVisibility() == View.VISIBLE && hasInsertImgAuth) {
            boolean oldOverflow = false;
            if (insertImgButton.getTag() != null && (boolean) insertImgButton.getTag()) {
                oldOverflow = true;
            }
            if (oldOverflow != overflow) {
                if (overflow) {
                    insertImgButton.setColorFilter(iconTintColor);
                } else {
                    insertImgButton.clearColorFilter();
                }
                insertImgButton.setTag(overflow);
            }
        }
    }

    private void updateBoldStyle(boolean isBold) {
        if (boldButton.getVisibility() == View.VISIBLE) {
            // The tag caches the shown state so unchanged calls skip the resource swaps. The tag
            // stays null until the buttons are first made visible.
            if (boldButton.getTag() == null || (boolean) boldButton.getTag() != isBold) {
                boldButton.setImageResource(isBold ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
                boldButton.setBackgroundResource(isBold ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
                boldButton.setTag(isBold);
            }
        }
    }

    private void updateRedStyle(boolean isRed) {
        if (redButton.getVisibility() == View.VISIBLE) {
            if (redButton.getTag() == null || (boolean) redButton.getTag() != isRed) {
                redButton.setImageResource(isRed ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
                redButton.setBackgroundResource(isRed ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
                redButton.setTag(isRed);
            }
        }
    }

    private void toggleBoldStyle() {
        EditorStats.onBoldClick();
        // A null tag counts as not bold, so the first tap applies bold.
        if (boldButton.getTag() != null && (boolean) boldButton.getTag()) {
            editText.clearStyleBold();
            updateBoldStyle(false);
        } else {
            editText.setStyleBold();
            updateBoldStyle(true);
        }
    }

    private void toggleRedStyle() {
        EditorStats.onRedClick();
        if (redButton.getTag() != null && (boolean) redButton.getTag()) {
            editText.clearStyleColorRed();
            updateRedStyle(false);
        } else {
            editText.setStyleColorRed();
            updateRedStyle(true);
        }
    }

    private boolean checkInsertBookAllowed() {
        EditorStats.onInsertBookClick();
        boolean checkResult = true;
        // Refused while the overflow tag is set; the toast formats the limit as 3.
        if (insertBookButton.getTag() != null && (boolean) insertBookButton.getTag()) {
            checkResult = false;
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_book_limits), String.valueOf(3)));
        }
        return checkResult;
    }

    private boolean checkInsertImgAllowed() {
        EditorStats.onInsertImgClick();
        boolean checkResult = false;
        // Missing permission with known tips shows those tips. Missing permission without tips
        // re-requests when the network is up. An overflow shows the limit of 9. Only when none of
        // these apply is the insertion allowed.
        if (!hasInsertImgAuth && !StringUtil.isEmpty(insertImgAuthToast)) {
            APP.showToast(insertImgAuthToast);
        } else if (!hasInsertImgAuth) {
            if (ZyEditorHelper.checkNet()) {
                APP.showToast(R.string.editor_insertimg_auth_request);
                requestInsertImgAuth();
            }
        } else if (insertImgButton.getTag() != null && (boolean) insertImgButton.getTag()) {
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_img_limits), String.valueOf(9)));
        } else {
            checkResult = true;
        }
        return checkResult;
    }

    public boolean checkSubmit() {
        boolean finalResult = false;
        EditorStats.onSubmitClick(entrance, isIdeaInBook());
        // Submitting with the in-book submit button skips the network check. The length is then
        // measured with getLengthFormated, and entrance 1 also needs every image span to be valid.
        if (isIdeaInBook() ? true : ZyEditorHelper.checkNet()) {
            if (editText.getLengthFormated() > maxCount) {
                APP.showToast(String.format(getResources().getString(R.string.editor_input_limits), String.valueOf(maxCount)));
            } else if (1 == entrance && !editText.checkImgSpanValid()) {
                APP.showToast(R.string.editor_submit_imgfail);
            } else {
                finalResult = true;
            }
        }
        return finalResult;
    }

    private void showKeyboardIfHidden() {
        // Only when the keyboard was meant to be up but the panel is collapsed: the panel is
        // restored to the keyboard height before the keyboard is shown, so the bar sits at the
        // right height.
        if (STATE_EMOT == currentState && null != emotView.getLayoutParams()
                && emotView.getLayoutParams().height == 0) {
            layoutEmotPanel(computeKeyboardHeight());
            showKeyboard();
        }
    }
}
