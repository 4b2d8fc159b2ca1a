package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.uploadicon.UploadIconManager;
import ideadb.PercentIdeaDao;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    static public final String DICT_DIR = "dict";
    public boolean isBookOpened;
    public String bookPath;
    public BookView bookView;
    public BookModel book;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    private int lastChapterId2 = -1;
    private boolean ideaLoading = false;
    private boolean mNeedRefresh;
    private boolean isChapPackShown;
    private String mPendingText;
    private IdeaDialog ideaDialog;
    private IdeaManager ideaManager;
    private GuideHelper guideHelper;
    public static boolean sEnabled;
    public static boolean sStateFlag = false;

    class BundleKeys {
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String locationKey = "location";
        static final String beforeCloseKey = "before_close";
    }

    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Volume keys are returned unhandled while a popup window is shown, so they are not
            // passed to the layout core; all other keys are converted to the core's codes and
            // passed on.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    // 有弹窗时不处理音量键
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }

            // The Android key code and action are mapped to the core's own values before dispatch;
            // the core's return value decides whether the key counts as consumed.
            int codeMy = Util.getJNIKeyEventCode(event);
            int actionMy = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(codeMy, actionMy);
        }
    }

    class BookGestureDetector extends GestureDetector {
        public BookGestureDetector(OnGestureListener listener) {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean b = false;

            if (event == null) {
                return b;
            } else {
                // While a guide overlay is showing, any touch only dismisses it and is reported as
                // consumed, so the reader does not act on that touch.
                if (guideHelper != null && guideHelper.isShowing()) {
                    guideHelper.dismiss();
                    return true;
                }
            }

            int action = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            float offsetX = x;
            float offsetY = y;
            // On API 14 and above the view translation is added so the core gets the touch point
            // shifted by bookView's current translation; on older levels the offset equals the raw
            // point.
            if (Build.VERSION.SDK_INT >= 14) {
                offsetX = x + getViewTranslation(bookView, true);
                offsetY = y + getViewTranslation(bookView, false);
            }
            // The offset is truncated to a whole pixel so both coordinate pairs passed to the core
            // are ints; a raw (10, 20) with a translation of (5.5, 0) gives an offset of (15, 20).
            offsetX = (int) offsetX;
            offsetY = (int) offsetY;

            // Touch goes to the layout core before the gesture detector; if the core consumes it,
            // the detector never sees the event, so no tap, scroll or fling callbacks fire for it.
            b = layoutCore.onTouchEventBeforeGST(x, y, (int) offsetX, (int) offsetY, action);
            if (b) return true;
            // Exceptions from the base detector are swallowed and treated as not handled, so the
            // core still gets its after-gesture pass.
            try {
                b = super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (b) {
                return true;
            } else {
                // The after-gesture hook runs only when neither the core nor the detector consumed
                // the event, and the result is still reported as not handled.
                layoutCore.onTouchEventAfterGST(x, y, (int) offsetX, (int) offsetY, action);
                return b;
            }
        }

    }


    class BookGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each gesture goes to the layout core first and falls back to the default listener only
         * when the core does not consume it; a null event is reported as not handled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean b = false;
            if (e == null) {
                b = false;
            } else {
                b = layoutCore.onSingleTap((int) e.getX(), (int) e.getY());
                if (b) {
                    return b;
                } else {
                    return super.onSingleTapUp(e);
                }
            }
            return b;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e != null) {
                boolean binT = false;
                binT = layoutCore.onLongPress((int) e.getX(), (int) e.getY());
                if (!binT) {
                    super.onLongPress(e);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean b = false;
            if (e1 != null && e2 != null) {
                b = layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), distanceX, distanceY);
                if (b) {
                    return b;
                } else {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return b;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean b = false;
            if (e1 != null && e2 != null) {
                b = layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), velocityX, velocityY);

                if (b) {
                    return b;
                } else {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            }
            return b;
        }
    }

    /**
     * 想法列表适配器
     */
    public class IdeaListAdapter extends BaseAdapter {
        private ArrayList<IdeaItem> ideaList;
        private AvatarClickListener clickListener = new AvatarClickListener();
        private boolean isNight;
        private boolean isFromParagraphClick;//段评进来

        /**
         * 头像点击事件
         */
        class AvatarClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                IdeaItem item = (IdeaItem) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", item.getUserId());
                bundle.putString("userIcon", item.isOrthersIdea() ? item.getUserIcon() : Account
                        .getInstance().getAvatar());
                bundle.putString("avatarFrame", item.isOrthersIdea() ? item.getUserAvatarUrl() :
                        UploadIconManager.getInstance().getCurrentFrame().frameUrl);
                PluginLauncher.startPluginFragment(getActivity(), PluginLauncher.getPluginUrl("pluginwebdiff_djbookdetail") + "/PersonalFragment", bundle, -1, true);
            }

        }

        /**
         * 点击想法：自己的私有想法打开编辑框，其余打开想法详情页
         *
         * @param item     想法
         * @param position 想法在列表中的位置
         */
        private void showIdeaActions(final IdeaItem item, int position) {
            if (!Util.inQuickClick()) {
                if (item.isPrivate()) {// 私有想法进入可编辑模式
                    // Only private ideas reach this branch, so initPublic is always false here and
                    // the later "still private" and "public to private" tests depend on the new
                    // choice alone.
                    final boolean initPublic = !item.isPrivate();
                    final boolean initRemarkEmpty = TextUtils.isEmpty(item.getRemark());
                    Bundle bundle = IdeaDialog.buildArguments(item.getSummary(), item.getRemark(), true, book != null
                            && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                    saveIdeaBundle(bundle);
                    ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaListener() {

                        @Override
                        public void onSave(String content, String summary, boolean isOnlyForSelf) {
                            // 备注与可见范围都未改变时不做处理
                            if (!TextUtils.isEmpty(content) && content.equals(item.getRemark()) && item.isPrivate() == isOnlyForSelf) {
                                return;
                            }
                            ((LocalIdeaBean) item).summary = summary;
                            ((LocalIdeaBean) item).style = System.currentTimeMillis();
                            final boolean currRemarkEmpty = TextUtils.isEmpty(content);

                            // Percent ideas are written straight to their DAO, while highlight
                            // ideas update the remark through the book model; noteType 1 marks a
                            // private note and 2 a public one.
                            if (item.isPercent()) {
                                ((PercentIdeaBean) item).noteType = isOnlyForSelf ? 1 : 2;
                                ((PercentIdeaBean) item).style = System.currentTimeMillis();
                                ((PercentIdeaBean) item).remark = content;
                                PercentIdeaDao.getInstance().update((PercentIdeaBean) item);
                            } else {
                                ((BookHighLight) item).mIdea.noteType = isOnlyForSelf ? 1 : 2;
                                book.updateIdeaRemark((LocalIdeaBean) item, content);
                            }

                            if (item instanceof BookHighLight) {
                                ideaManager.updateHighLight((BookHighLight) item);
                            }

                            // 原本私有且仍为私有
                            if (!initPublic && isOnlyForSelf) {
                                layoutCore.applyConfigChange();
                                scheduleRefresh();
                            } else {
                                if (!isOnlyForSelf) {// 保存为公开
                                    // Because initPublic is false on this path, isAdd is always
                                    // true, so syncIdea is passed false for the flag that the
                                    // public-to-private branch passes true.
                                    boolean isAdd = (initRemarkEmpty && !currRemarkEmpty) || !initPublic;
                                    ideaManager.syncIdea((LocalIdeaBean) item, !isAdd, null);
                                    if (item instanceof PercentIdeaBean && !initPublic) {
                                        ideaManager.updatePercentIdea((PercentIdeaBean) item, 1);
                                    }
                                } else {// 公开改为私有
                                    // When going private, a non-empty remark is synced with false
                                    // as its second argument, and percent ideas get state 2.
                                    ideaManager.syncIdea((LocalIdeaBean) item, true, null);
                                    if (!currRemarkEmpty) {
                                        ideaManager.syncRemark((LocalIdeaBean) item, false);
                                    }
                                    if (item instanceof PercentIdeaBean) {
                                        ideaManager.updatePercentIdea((PercentIdeaBean) item, 2);
                                    }
                                }
                                scheduleRefresh();
                                setIdeaContent(content, summary, isOnlyForSelf);
                            }
                        }
                    }, bundle);
                    ideaDialog.show();
                    // The idea dialog is shown first and then the control window with this id is
                    // closed.
                    mControl.dissmiss(900000002);
                } else {// 其余跳转到想法详情页
                    Intent intent = new Intent(getActivity(), ActivityOnline.class);
                    if (item.isOrthersIdea()) {
                        // 他人想法详情页
                        try {
                            String viewId = item.getId();
                            // The idea id is both a format argument and the suffix of the "key"
                            // parameter; the unique value is URL-encoded as UTF-8. If encoding
                            // fails, the intent is started without a "url" extra.
                            String url = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + viewId, viewId,
                                    item.getCycleId(), String.valueOf(book.getBookItem()
                                            .mBookID), URLEncoder.encode(item.getUnique(), "utf-8"));
                            url = URL.appendURLParam(url);
                            intent.putExtra("url", url);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 自己的想法详情页
                        try {
                            String bookId = String.valueOf(book.getBookItem().mBookID);
                            String url = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookId, bookId,
                                    URLEncoder.encode(item.getUnique(), "utf-8"));
                            url = URL.appendURLParam(url);
                            intent.putExtra("url", url);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Request code 4099 identifies the return from the idea detail page in the
                    // activity result.
                    startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // The analytics events are sent for both branches, and only when the click was not
                // filtered as a quick repeat.
                ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
                eventMap.put("idear id", item.getId());
                eventMap.put("pca", "readingMenu");
                BEvent.event("contEntra_user", eventMap);
                ArrayMap<String, String> extra = new ArrayMap<String, String>();
                extra.put("page_type", "reading");
                extra.put("page_name", "书籍阅读页");
                extra.put("page_key", String.valueOf(book.getBookItem().mBookID));
                extra.put("cli_res_type", "note");
                extra.put("cli_res_name", "想法");
                extra.put("block_type", "window");//页面或者模块位置，string
                extra.put("block_name", "想法弹窗");//页面或者模块名称，string
                extra.put("cli_res_pos", String.valueOf(position));//资源位置，string
                extra.put("cli_res_id", item.getId());
                BEvent.clickEvent(extra, true, null);
            }
        }
    }

    public interface IdeaListCallback {
        void onIdeasLoaded(ListView ideaList, ArrayList<IdeaItem> items);

        void onIdeaListDismissed();
    }

    private class IdeaLoadCallback implements IdeaManager.IdeaListener {
        private WeakReference<ListView> mListView;
        private WeakReference<TextView> mTipText;
        private WeakReference<Resources> mResources;
        private WeakReference<View> mFootView;
        private boolean mFromParagraphClick;
        private IdeaListCallback mListener;

        public void setListener(IdeaListCallback listener) {
            mListener = listener;
        }

        public IdeaLoadCallback(ListView list, TextView errorText, Resources res, View foot, boolean fromParagraphClick) {
            mListView = new WeakReference<ListView>(list);
            mTipText = new WeakReference<TextView>(errorText);
            mResources = new WeakReference<Resources>(res);
            mFootView = new WeakReference<View>(foot);
            this.mFromParagraphClick = fromParagraphClick;
        }

        @Override
        public void onLoadResult(boolean result, ArrayList<IdeaItem> ideas, int pageCount, int pagetTotal, boolean isFooter) {
            // The views and resources are held weakly; if any of them has been collected, the
            // result is dropped.
            if (mListView == null || mListView.get() == null) {
                return;
            }
            if (mTipText == null || mTipText.get() == null) {
                return;
            }
            if (mResources == null || mResources.get() == null) {
                return;
            }
            if (result) {
                IdeaListAdapter adapter = getIdeaAdapter(mListView.get(), mFromParagraphClick);
                if (adapter != null) {
                    if (ideas != null && ideas.size() > 0) {
                        boolean isUpdateUI = false;
                        // onIdeasLoaded is reported only for the first page and only when the
                        // adapter was empty before this update, so it fires once per list.
                        if (adapter.getCount() == 0) {
                            isUpdateUI = true;
                        }
                        adapter.updateItems(ideas, pageCount);
                        if (isUpdateUI && pageCount == 1) {
                            mListener.onIdeasLoaded(mListView.get(), ideas);
                        }
                    }
                }
                // The loading footer is added after a successful first page load, but only when
                // that load was not a footer load.
                if (!isFooter && pageCount == 1) {
                    showLoadingFooter(mListView.get(), mFootView.get());
                }

                if (isFooter) {
                    // After a footer load, ideaLoading stays true and the scroll listener is
                    // removed, so no more pages are requested; 15 or more items show the
                    // end-of-list text, and a shorter list drops the footer.
                    ideaLoading = true;
                    mListView.get().setOnScrollListener(null);
                    if (adapter.getCount() >= 15) {
                        showFooterError(mListView.get(), mFootView.get(), APP.getResources().getString(R.string.idea_loading_end));
                    } else {
                        if (mListView.get().getFooterViewsCount() > 0) {
                            try {
                                mListView.get().removeFooterView(mFootView.get());
                            } catch (Throwable e) {
                                if (mFootView.get() != null) {
                                    mFootView.get().setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } else {
                    ideaLoading = false;
                }

                if (ideas == null || ideas.size() == 0) {
                    // An empty first page with an empty adapter hides the list and shows the
                    // all-deleted text; an empty later page only clears the tip.
                    if (pageCount <= 1 && adapter.getCount() == 0) {
                        mListView.get().setVisibility(View.INVISIBLE);
                        mTipText.get().setText(mResources.get().getString(R.string.idea_delete_all));
                    } else {
                        mTipText.get().setText("");
                    }
                } else {
                    mTipText.get().setText("");
                }
                mTipText.get().setEnabled(false);
            } else {
                // On failure, further loading is blocked and the footer offers a retry; for the
                // first page, the error tip is enabled only when the list holds no items.
                ideaLoading = true;
                if (mListView.get().getFooterViewsCount() > 0) {
                    setFooterRetry(mListView.get(), mFootView.get(), mListener);
                }
                if (pageCount <= 1) {
                    if (mListView.get().getAdapter().getCount() > 0) {
                        mTipText.get().setEnabled(false);
                        mTipText.get().setText("");
                    } else {
                        mTipText.get().setEnabled(true);
                        mTipText.get().setText(mResources.get().getString(R.string.idea_loading_error));
                    }
                }

            }
        }

    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The reflected field is looked up once and cached; it returns false when the class or
         * field cannot be found, and it is retried on the next call since the field stays null.
         */
        static boolean loadVipState() {
            boolean success = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    success = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        static void setButtonBrightness(WindowManager.LayoutParams attrs, float value) {
            // When the field was never found, setting the brightness does nothing; reflection
            // errors are only logged.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(attrs, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class DownloadCancelListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            // The cancel object must be the download path String, otherwise the cast throws; auto
            // scroll is stopped and the core is told the chapter download did not finish.
            String path = (String) obj;
            EbkDownloader.getInstance().cancelDownload(path);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * 取消时退出阅读
     */
    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            // The fail code is set before the activity finishes, so it is in place when the
            // activity closes.
            finishWithFailCode(2);
            getActivity().finish();
        }

    }

}
