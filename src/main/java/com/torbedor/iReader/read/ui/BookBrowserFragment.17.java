package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import color.ColorUtil;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DeviceFlags;
import com.torbedor.iReader.tools.ListViewUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sGlobalState;
    public static boolean sGlobalSwitch = false;

    public LayoutCore layoutCore;
    public BookModel book;
    private AbsWindow currentWindow;
    private IdeaManager ideaManager;
    private boolean ideaLoading = false;

    private String bookId;
    private boolean bottomOffsetEnabled;
    public BookView bookView;
    public boolean isBookOpened;

    private int readMode = 1;




    /**
     * Routes key events from the reading view to the layout engine, except volume keys while a
     * window is open.
     */
    class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // While a window is shown, the volume keys return false so they are not consumed here
            // and are not turned into page turns by layoutCore.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                }
            }

            // The Android key code and action are converted to the engine's own codes before
            // forwarding, and the engine's return value decides whether the event counts as
            // consumed.
            int key = Util.getJNIKeyEventCode(event);
            int type = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(key, type);
        }
    }


    /**
     * Static and holding only a weak reference, so that a registration with IdeaManager does not
     * keep the fragment alive after it is gone.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The fragment may have been collected, or may not have a layout core yet. In either
            // case the change is ignored.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Only a change that touches the chapter currently shown forces a relayout and
                // refresh. Changes to other chapters are picked up when those chapters are laid
                // out.
                if (chapterIds.contains(fragmentRef.get().currentChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }
    }

    private boolean mNeedRefresh;

    /**
     * Builds and shows the idea popup, anchored to actionRect. When isFromParagraphClick is true,
     * it shows ideas for one mark (markType 1 is a highlight keyed by actionId, and -3 is a
     * paragraph whose id is actionId). Otherwise it shows the ideas for the visible page. It
     * returns without showing anything when the computed count is 0.
     */
    private final void showIdeaPopup(final Rect actionRect, final boolean isFromParagraphClick,
                               final int actionId, final int chapterId, final int markType) {
        readMode = 1;
        int ideaCount;
        final ArrayList<IdeaItem> poplistItems;
        if (isFromParagraphClick) {
            if (markType == 1) { // 高亮类型
                final BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                // A missing highlight is looked up with group id -1.0 rather than aborting, so
                // that IdeaManager decides what such a mark yields.
                double groupId = highLight == null ? -1.0 : highLight.getGroupId();
                ideaCount = ideaManager.getParagraphIdeaCount(chapterId, groupId, highLight);
                poplistItems = ideaManager.getParagraphIdeaList(chapterId, groupId, highLight);
            } else if (markType == -3) {
                // A filtered paragraph is treated exactly like one with no ideas, so the popup is
                // not shown.
                if (!ideaManager.isIdeaFiltered(chapterId, actionId)) {
                    ideaCount = ideaManager.getParagraphIdeaCount(chapterId, actionId, null);
                    poplistItems = ideaManager.getParagraphIdeaList(chapterId, actionId, null);
                } else {
                    ideaCount = 0;
                    poplistItems = null;
                }
            } else {
                ideaCount = 0;
                poplistItems = null;
            }
        } else if (ideaManager != null) {
            // The layout core returns 0-based chapter indexes, while IdeaManager is queried with
            // chapter ids that are one higher.
            int chapterIdMin = layoutCore.getPageMinChapterIndex() + 1;
            int chapterIdMax = layoutCore.getPageMaxChapterIndex() + 1;
            float percentInChapterMin = layoutCore.getPageMinPercentInChapter();
            float percentInChapterMax = layoutCore.getPageMaxPercentInChapter();
            // When the page spans two chapters, the range is taken from the start percent to the
            // end of the first chapter, so ideas of the second chapter are not counted here.
            if (chapterIdMax != chapterIdMin) {
                percentInChapterMax = 1.0f;
            }
            // The page count is only queried when the bottom info bar or the book's idea count is
            // enabled. Otherwise it is 0 and the method returns early, even if the list itself has
            // items.
            ideaCount = (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isIdeaCountEnabled())
                    ? ideaManager.getPageIdeaCount(chapterIdMin, percentInChapterMin, percentInChapterMax) : 0;
            poplistItems = ideaManager.getPageIdeaList(chapterIdMin, percentInChapterMin, percentInChapterMax);
        } else {
            ideaCount = 0;
            poplistItems = null;
        }
        // Nothing is shown for an empty count. The later code may lower ideaCount below its value
        // here, but never raises it.
        if (ideaCount == 0) {
            return;
        }
        final int listCount = poplistItems == null ? 0 : poplistItems.size();

        float pivotY = 1.0f;
        int winTop;

        int heightAndroid = bookView.getMeasuredHeight();
        // The side margin includes the first screen inset, so the popup stays clear of it. The
        // popup is centred with this margin on both sides.
        int margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DeviceFlags.getScreenInsets()[0];
        int marginUpAndDown = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);

        final int finalWindowWidth = bookView.getMeasuredWidth() - margin * 2;
        int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
        int showMoreHeight = Util.dipToPixel(getActivity(), 50);
        int headViewHeight = Util.dipToPixel(getActivity(), 24);
        // Kept at 0. Every layout term that adds or subtracts it is therefore unaffected today.
        final int devideViewHeight = 0;

        final boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;


        final IdeaListView mListView = new IdeaListView(getActivity());
        final View footView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        mListView.setId(R.id.idea_dialog_listView);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0));
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.addFooterView(footView);
        final IdeaListAdapter mIdeaAdapter = new IdeaListAdapter(poplistItems, isNight, isFromParagraphClick);
        mListView.setAdapter(mIdeaAdapter);
        boolean isShowUpdateAnim = false;

        // The loading footer is only shown when there are items already. An empty list instead
        // shows the centre loading text further down.
        if (listCount > 0) {
            showLoadingFooter(mListView, footView);
        }
        Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(getActivity(),
                R.drawable.idea_triangle_on);
        Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(getActivity(),
                R.drawable.idea_triangle_down);
        // The shadow below the up-pointing triangle is taken as 10/23 of the triangle bitmap
        // height. For example, a 46 px bitmap gives 20 px. The shape of the window background
        // depends on this ratio.
        final int shadeHeight = mTriangleBitmapUp.getHeight() * 10 / 23;
        final StringBuilder uuids = new StringBuilder();
        // The user's own private ideas are removed from the displayed total. The user's own public
        // ideas have their unique ids collected, comma-separated, for the list request. Other
        // people's ideas are left out of both.
        for (int i = 0; i < listCount; i++) {
            final IdeaItem item = poplistItems.get(i);
            if (!item.isOrthersIdea()) {
                if (item.isPrivate()) {
                    ideaCount = ideaCount - 1;
                } else {
                    uuids.append(item.getUnique()).append(",");
                }
            }
        }
        // This drops the trailing separator, so "a,b," becomes "a,b". An empty builder is left as
        // the empty string.
        if (uuids.length() > 0) uuids.deleteCharAt(uuids.length() - 1);
        isShowUpdateAnim = listCount > 0;

        int listHeight = defaultOpenHeight;  // 最短高度
        // With items, the list height is measured for at most 3 rows at the final window width.
        // With none, it falls back to the 54 dp minimum.
        listHeight = !isShowUpdateAnim ? listHeight : ListViewUtil.measureListHeight(mListView, mIdeaAdapter, 3, finalWindowWidth);
        // The top padding of the down-pointing layout is 3/23 of the triangle height. For example,
        // a 46 px bitmap gives 6 px.
        int paddingTop = mTriangleBitmapUp.getHeight() * 3 / 23;
        // This is the height for the layout that opens above the anchor. It is recomputed below
        // when the popup opens under the anchor instead.
        int layoutHeight = listHeight + marginUpAndDown + mTriangleBitmapDown.getHeight() + paddingTop + showMoreHeight;

        int trianleDownWidth = mTriangleBitmapDown.getWidth();

        final TextView centerTipText = new TextView(getActivity());
        centerTipText.setGravity(Gravity.CENTER);
        centerTipText.setTextSize(13.5f);
        centerTipText.setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary) : APP.getResources().getColor(R.color.color_common_text_primary));

        RelativeLayout rootView = new RelativeLayout(getActivity());
        final RelativeLayout bgContentView = new RelativeLayout(getActivity());
        bgContentView.setId(R.id.idea_dialog_bg_context_view);
        final ImageView arrow = new ImageView(getActivity());
        arrow.setId(R.id.idea_dialog_arrow_icon);

        final RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
        View divideLine = new View(getActivity());// 分割线
        divideLine.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams clickWriteTextViewRl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        bottomClickLayout.addView(divideLine, clickWriteTextViewRl);
        TextView mClickWriteTextView = new TextView(getActivity());
        mClickWriteTextView.setTextSize(14);
        mClickWriteTextView.setSingleLine();
        mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
        final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
        mClickWriteTextView.setText(bottomTipText);
        mClickWriteTextView.setTextColor(isNight ? APP.getResources().getColor(R.color.bookshelf_idea_night_click_color) : APP.getResources().getColor(R.color.color_common_text_tertiary));
        clickWriteTextViewRl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
        clickWriteTextViewRl.addRule(RelativeLayout.CENTER_VERTICAL);
        clickWriteTextViewRl.leftMargin = Util.dipToPixel(getActivity(), 12);
        clickWriteTextViewRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int ideaWriteIconSize = Util.dipToPixel(getContext(), 20);
        Drawable ideaWriteIconDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        ideaWriteIconDrawable.setBounds(0, 0, ideaWriteIconSize, ideaWriteIconSize);
        mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        mClickWriteTextView.setCompoundDrawables(ideaWriteIconDrawable, null, null, null);

        bottomClickLayout.addView(mClickWriteTextView, clickWriteTextViewRl);
        mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeaEditor(poplistItems, isFromParagraphClick, bottomTipText, actionId, markType);
            }
        });

        // The "all ideas" entry appears only for a single mark that still has a positive count
        // after private ideas are removed.
        if (ideaCount > 0 && isFromParagraphClick) {
            LinearLayout allIdeaLayout = new LinearLayout(getActivity());
            allIdeaLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
            allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
            allIdeaLayout.setGravity(Gravity.CENTER);
            ImageView mAllIdeaIcon = new ImageView(getActivity());
            mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
            mAllIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            allIdeaLayout.addView(mAllIdeaIcon);

            TextView mAllIdeaTextView = new TextView(getActivity());
            mAllIdeaTextView.setTextSize(14);
            mAllIdeaTextView.setSingleLine();
            mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
            mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Up to 15 ideas, a plain label is shown. Above that, the formatted count is put into
            // the label.
            if (ideaCount <= 15) {
                mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                mAllIdeaTextView.setText(String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCount)));
            }
            allIdeaLayout.addView(mAllIdeaTextView);

            clickWriteTextViewRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, showMoreHeight);
            clickWriteTextViewRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomClickLayout.addView(allIdeaLayout, clickWriteTextViewRl);
            allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Quick repeated taps are ignored, so the list page is not opened twice.
                    if (!Util.inQuickClick()) {
                        String onlineIds = "";
                        if (isFromParagraphClick) {
                            if (markType == 1) { // 文本的笔记
                                final BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                                if (highLight != null) {
                                    // BigDecimal prints the double group id without exponent
                                    // notation, for example 1.0E7 becomes "10000000", as the URL
                                    // parameter needs.
                                    onlineIds = String.valueOf(new BigDecimal(highLight.getGroupId()));
                                } else {
                                    // When the highlight is gone, the group id is taken from the
                                    // first listed idea, if there is one.
                                    if (poplistItems != null && poplistItems.size() > 0) {
                                        onlineIds = String.valueOf(new BigDecimal(poplistItems.get(0).getGroupId()));
                                    }
                                }
                            } else if (markType == -3) {
                                onlineIds = String.valueOf(new BigDecimal(actionId));
                            }
                        }
                        // No page is opened without an id, but the popup is still dismissed and
                        // the click is still logged.
                        if (!TextUtils.isEmpty(onlineIds)) {
                            Intent intent = new Intent(getActivity(), ActivityOnline.class);
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST, Integer.valueOf(book.getBookItem().mBookID), Integer.valueOf(chapterId), onlineIds)));
                            // Request code 4099 identifies this result in onActivityResult.
                            startActivityForResult(intent, 4099);
                            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                        mControl.dissmiss(900000002);

                        final ArrayMap<String, String> mapBEvent = new ArrayMap<>();
                        mapBEvent.put("page_type", "reading");
                        mapBEvent.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                        mapBEvent.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        mapBEvent.put("cli_res_type", "total_note");
                        mapBEvent.put("cli_res_name", "\u5168\u90e8\u60f3\u6cd5");
                        mapBEvent.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                        mapBEvent.put("block_type", "window");
                        BEvent.clickEvent(mapBEvent, true, null);
                    }
                }
            });
            View divide = new View(getActivity());
            divide.setBackgroundColor(ColorUtil.withAlpha(getResources().getColor(R.color.colorPrimaryDark), 0.15F));
            // The vertical divider is 1 dp wide, but never more than 2 px.
            clickWriteTextViewRl = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), LayoutParams.MATCH_PARENT);
            clickWriteTextViewRl.topMargin = Util.dipToPixel(getActivity(), 8);
            clickWriteTextViewRl.bottomMargin = clickWriteTextViewRl.topMargin;
            clickWriteTextViewRl.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
            bottomClickLayout.addView(divide, clickWriteTextViewRl);
        }

        RelativeLayout.LayoutParams webParams;
        RelativeLayout.LayoutParams arrowParams;
        int finalWindowHeight;
        boolean isUpIcon = true;
        // The space above and below the anchor, each minus the vertical margin, decides the
        // direction. The popup opens below only when there is strictly more room below, and its
        // height is capped at the available space.
        int topSpace = actionRect.top - marginUpAndDown;
        int bottomSpace = heightAndroid - actionRect.bottom - marginUpAndDown;
        if (topSpace < bottomSpace) {
            isUpIcon = true;
            layoutHeight = listHeight + marginUpAndDown + mTriangleBitmapUp.getHeight() + shadeHeight + showMoreHeight;
            trianleDownWidth = mTriangleBitmapUp.getWidth();
            winTop = actionRect.bottom;
            pivotY = 0;
            finalWindowHeight = bottomSpace > layoutHeight ? layoutHeight : bottomSpace;
            if (isNight) {
                arrow.setImageResource(R.drawable.idea_triangle_night_on);
            } else {
                arrow.setImageResource(R.drawable.idea_triangle_on);
            }
            arrowParams = new RelativeLayout.LayoutParams(mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The arrow is centred on the anchor's horizontal midpoint, relative to the window's
            // left edge. It is clamped to stay at least 4 dp inside both window edges. For
            // example, with a midpoint of 500, a 30 px arrow and a margin of 45, the result is
            // 500-15-45 = 440 before clamping.
            int srcLeftMargin = actionRect.left + (actionRect.right - actionRect.left) / 2 - trianleDownWidth / 2 - margin;
            int maxLeftMargin = finalWindowWidth - trianleDownWidth - Util.dipToPixel(getActivity(), 4);
            arrowParams.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), srcLeftMargin), maxLeftMargin);
            arrowParams.topMargin = 0;
            bgContentView.addView(arrow, arrowParams);

            // The list takes whatever is left after the margin, the bottom bar, the shadow and the
            // arrow. A tight space can make this height small or negative.
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (finalWindowHeight - marginUpAndDown) - showMoreHeight - shadeHeight - mTriangleBitmapUp.getHeight());
            webParams.setMargins(0, mTriangleBitmapUp.getHeight() + devideViewHeight, 0, 0);
            bgContentView.addView(mListView, webParams);

            RelativeLayout bottomView = new RelativeLayout(getActivity());
            bottomView.setId(R.id.idea_dialog_bottom_click_layout_up);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
            webParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            webParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            webParams.bottomMargin = shadeHeight - devideViewHeight;
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomView.addView(bottomClickLayout, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + showMoreHeight + devideViewHeight);
            webParams.topMargin = (finalWindowHeight - showMoreHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - marginUpAndDown - devideViewHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContentView.addView(bottomView, webParams);

            View topFadeView = new View(getActivity());
            topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            webParams.topMargin = mTriangleBitmapUp.getHeight() + devideViewHeight;
            webParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            webParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContentView.addView(topFadeView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headViewHeight);
            // The tip text is vertically centred within the list area, offset by half the arrow
            // height.
            webParams.topMargin = mTriangleBitmapUp.getHeight() / 2 + (finalWindowHeight - marginUpAndDown - showMoreHeight - devideViewHeight) / 2 - (webParams.height / 2);
            webParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContentView.addView(centerTipText, webParams);

            bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, finalWindowHeight - marginUpAndDown);
            webParams.bottomMargin = marginUpAndDown;
            rootView.addView(bgContentView, webParams);

            // With no items, the bottom bar gets its own rounded background, because no list is
            // drawn above it.
            if (listCount == 0) {
                bottomClickLayout.setBackgroundResource(isNight ?
                        R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
            }
        } else {
            isUpIcon = false;
            finalWindowHeight = topSpace > layoutHeight ? layoutHeight : topSpace;
            // Opening above means the window's top is the anchor's top minus the window height.
            winTop = actionRect.top - finalWindowHeight;

            RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
            listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    (finalWindowHeight - marginUpAndDown) - showMoreHeight - mTriangleBitmapDown.getHeight() - devideViewHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            webParams.topMargin = paddingTop + devideViewHeight;
            listRelativeLayout.addView(mListView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (finalWindowHeight - marginUpAndDown) - showMoreHeight - mTriangleBitmapDown.getHeight());
            bgContentView.addView(listRelativeLayout, webParams);

            RelativeLayout bottomView = new RelativeLayout(getActivity());
            bottomView.setId(R.id.idea_dialog_bottom_click_layout_down);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, showMoreHeight);
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            webParams.bottomMargin = mTriangleBitmapDown.getHeight() - devideViewHeight;
            webParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            if (isNight) {
                webParams.rightMargin = Util.dipToPixel(getActivity(), 3) - devideViewHeight;
            } else {
                webParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            }
            bottomView.addView(bottomClickLayout, webParams);

            if (isNight) {
                arrow.setImageResource(R.drawable.idea_triangle_night_down);
            } else {
                arrow.setImageResource(R.drawable.idea_triangle_down);
            }
            arrowParams = new RelativeLayout.LayoutParams(mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This uses the same clamping as the downward case. trianleDownWidth still holds the
            // down-pointing bitmap width here.
            int srcLeftMargin = actionRect.left + (actionRect.right - actionRect.left) / 2 - trianleDownWidth / 2 - margin;
            int maxLeftMargin = finalWindowWidth - trianleDownWidth - Util.dipToPixel(getActivity(), 4);
            arrowParams.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), srcLeftMargin), maxLeftMargin);

            bottomView.addView(arrow, arrowParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + showMoreHeight + mTriangleBitmapDown.getHeight() + devideViewHeight);
            webParams.topMargin = finalWindowHeight - webParams.height - marginUpAndDown;
            webParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContentView.addView(bottomView, webParams);

            View topFadeView = new View(getActivity());
            topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
            webParams.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
            webParams.topMargin = paddingTop + devideViewHeight;
            webParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            webParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContentView.addView(topFadeView, webParams);

            webParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headViewHeight);
            webParams.topMargin = (finalWindowHeight - marginUpAndDown - showMoreHeight - mTriangleBitmapDown.getHeight()) / 2 - (webParams.height / 2);
            webParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContentView.addView(centerTipText, webParams);

            bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
            webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, finalWindowHeight - marginUpAndDown);
            webParams.topMargin = marginUpAndDown;
            rootView.addView(bgContentView, webParams);
        }

        // Copied into a final local so the listeners below can capture it.
        final boolean isUp = isUpIcon;
        centerTipText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the tip retries the load. The tip is disabled first so the request is
                // not issued twice, and it is presumably re-enabled by showIdeaList when the
                // request finishes.
                readMode = 1;
                centerTipText.setEnabled(false);
                if (mListView.getAdapter().getCount() > 0) {
                    centerTipText.setText("");
                } else {
                    centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
                }
                showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId, chapterId,
                        markType, uuids.toString(), isUp, footView);
            }
        });
        // Disabled until the first load completes, so a tap cannot start a second request while
        // the one below is running.
        centerTipText.setEnabled(false);
        if (listCount == 0) {
            centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
        }

        showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId, chapterId,
                markType, uuids.toString(), isUpIcon, footView);

        WindowIdea win;
        // Without items, the window is created with the trailing false flag. With items, it uses
        // the constructor without the flag.
        if (!isShowUpdateAnim) {
            win = new WindowIdea(getActivity().getApplicationContext(),
                    margin, winTop, finalWindowWidth, finalWindowHeight, false);
        } else {
            win = new WindowIdea(getActivity().getApplicationContext(),
                    margin, winTop, finalWindowWidth, finalWindowHeight);
        }
        currentWindow = win;
        // The bottom offset is only enabled for the page-level popup, and it is reset when the
        // window closes.
        bottomOffsetEnabled = !isFromParagraphClick;
        win.noPaddingTop = true;

        // The scale pivot is the arrow centre as a fraction of the window width, so the window
        // grows out of the arrow. pivotY is 0 when the popup opens below and 1 when it opens
        // above.
        float pivotX = (arrowParams.leftMargin + trianleDownWidth / 2) * 1.0f / finalWindowWidth;
        win.setWindowPivotY(pivotY, pivotX);
        win.setBodyView(rootView);
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int winId) {
            }

            @Override
            public void onClosed(int winId) {
                // Closing refreshes the page and tells IdeaManager whether a page-level popup
                // closed. It also clears currentWindow, so later code sees no open popup.
                scheduleRefresh();
                if (ideaManager != null) {
                    ideaManager.onWindowClosed(!isFromParagraphClick);
                }
                currentWindow = null;
                bottomOffsetEnabled = false;
            }
        });

        // 900000002 is the same id used to dismiss this popup from the "all ideas" click.
        mControl.show(900000002, win);
        final boolean isUpIcon1 = isUpIcon;
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The next page is loaded once the view is within 3 rows of the end. This happens
                // only while no load is running and the loading footer is still attached and
                // visible, which is what stops repeated requests.
                if (!ideaLoading && (firstVisibleItem + visibleItemCount >= totalItemCount - 3
                        && (mListView.getFooterViewsCount() > 0)
                        && (footView.findViewById(R.id.root_view).getVisibility() == View.VISIBLE))) {

                    showIdeaList(mListView, centerTipText, isFromParagraphClick, actionId,
                            chapterId, markType, uuids.toString(), isUpIcon1, footView);
                }
            }
        });


        // Entry is logged separately for a mark ("number") and for the page bottom ("bottom").
        if (isFromParagraphClick) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "entre_note");
            map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
            map.put("note_type", "number");
            BEvent.clickEvent(map, true, null);
            BEvent.event("visitCtt_d");
        } else {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", "entre_note");
            map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
            map.put("note_type", "bottom");
            BEvent.clickEvent(map, true, null);
            BEvent.event("visitCtt_b");
        }
    }

    /**
     * Sets the window's button brightness by reflection, looking the field up once and caching it.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Returns true when the field is already cached or was found now. It returns false when
         * the lookup fails, and in that case the lookup is tried again on the next call.
         */
        static boolean loadVipState() {
            boolean vipRes = true;
            if (buttonBrightnessField == null) {
                vipRes = false;
                try {
                    Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = cls.getField("buttonBrightness");
                    vipRes = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            return vipRes;
        }

        /**
         * This does nothing until loadVipState has found the field. Reflection errors are printed
         * and the layout params are left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keys for values passed in bundles between this fragment and its callers.
     */
    class BundleKeys {
        final static String callbackKey = "callback";
        final static String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
    }
}
