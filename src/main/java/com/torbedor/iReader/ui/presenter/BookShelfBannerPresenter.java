/*
 * Drives the bookshelf page's banners, user-gift popup, cloud-sync guide and exposure reporting
 * from the fragment lifecycle. onCreate restores saved banners, builds the gift view, item manager
 * and banner loader, and registers for account changes; onDestroy removes that registration.
 * onResume reloads banners only while a temporary preference flag is set, and onSuccess clears the
 * flag and pushes the new list to the view. A gift is requested when the current user has no
 * stored request time or that time is not on today's date, both on view creation and after a
 * switch to a different user. Recommendation exposure is reported at most once per presenter
 * instance.
 */
package com.torbedor.iReader.ui.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookItemHolder;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.LimitFreeManager;
import com.torbedor.iReader.bookshelf.manager.ShelfItemManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.BannerClickListener;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.iReader.cloud3.ui.CloudSyncState;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import usergift.UserGift;
import usergift.UserGiftCallback;
import usergift.UserGiftView;
import banner.BannerLoader;
import listenplayer.ListenPlayerManager;
import privilege.ResultCallback;

import java.util.ArrayList;

public class BookShelfBannerPresenter extends FragmentPresenter<BookShelfFragment>
        implements IAccountChangeCallback, BannerClickListener, ResultCallback<ArrayList<IMultiData>> {

    /**
     * Bundle key under which the banner list is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String                  bannerKey             = "shelf_banner_key";
    private       UserGiftView            giftView;
    /**
     * Comes from saved state or from onSuccess and stays null until one of them sets it;
     * onBannerClick indexes into it.
     */
    private       ArrayList<IMultiData>   banners;
    private       ShelfItemManager        itemManager;
    private       BannerLoader            bannerLoader;

    /**
     * Set before the database is queried, so a shelf with no matching books still uses up the
     * single report.
     */
    private       boolean recommendReported = false;

    public BookShelfBannerPresenter(BookShelfFragment fragment) {
        super(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!Util.isNull(banners)) {
            outState.putParcelableArrayList(bannerKey, banners);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Stays null when nothing was saved, and banners then wait for onSuccess.
            banners = savedInstanceState.getParcelableArrayList(bannerKey);
        }
        // The gift view must exist before onViewCreated, which may request a gift through it.
        giftView = new UserGiftView(getView());
        // Removed again in onDestroy so the account singleton stops calling this presenter once it
        // is torn down.
        Account.getInstance().addAccountListener(this);
        itemManager = new ShelfItemManager();
        bannerLoader = new BannerLoader(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestGiftIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onSuccess clears this flag, so resumes keep reloading banners only until a load
        // succeeds.
        if (SPHelperTemp.getInstance().getBoolean("sp_key_request_shelf_banner", false)) {
            if (bannerLoader != null) {
                bannerLoader.load();
            }
        }
        ListenPlayerManager.getInstance().refresh();
        mView.setPageVisible(true);
        //云同步标题的引导，滚动完成后再显示

        if (SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false)) {
            // The guide delay grows with how far the shelf is scrolled. An offset above ten book
            // heights waits 800 ms, any other nonzero offset waits 500 ms, and offset 0 posts with
            // no delay.
            int time = 0;
            int offset = getView().getShelfScrollOffset();
            if (offset > BookImageView.BOOK_HEIGHT * 10) {
                time = 800;
            } else if (offset != 0) {
                time = 500;
            }

            // Posted to the application handler rather than run directly, so the guide appears
            // after the scroll has had time to settle.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BookShelfManager.getInstance().showCloudSyncGuide();
                }
            }, time);
        }

        // Only the first resume actually reports; later calls stop at the flag check.
        reportRecommendExposure();

        // Starts the page timing that onPause ends under the same page name.
        TDHelper.onPageStart(getView().getActivity(), "BookShelfPageName");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The guide is hidden on pause so it does not stay on screen over the next page.
        BookShelfManager.getInstance().hideCloudSyncGuide();
        mView.setPageVisible(false);
        TDHelper.onPageEnd(getView().getActivity(), "BookShelfPageName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountListener(this);
    }

    public boolean canShowBanner() {
        return false;
    }

    public void reportCloudButtonClick() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", "0");
        BEvent.event("cldButton", map);
    }

    //==========================用户中心礼物相关==========================
    private void requestGiftIfNeeded() {
        if (needsGiftRequest()) loadUserGift();
    }

    /** The shelf is shown again: a gift that came meanwhile shows now. */
    public void showPendingGift() {
        if (giftView != null) {
            giftView.showPending();
        }
    }

    /**
     * Returns the current list itself. Once onSuccess replaces the field, a caller still holding
     * the old list does not see the new one.
     */
    public ArrayList<IMultiData> getBanners() {
        return this.banners;
    }

    /**
     * True only for a non-empty user name whose stored time, kept under "gift_request_time" plus
     * that name, is 0 or falls on a different day than DATE.getFixedTimeStamp(). An empty or
     * missing user name always gives false.
     */
    private static boolean needsGiftRequest() {
        boolean result = false;
        String account = Account.getInstance().getUserName();
        if (!TextUtils.isEmpty(account)) {
            final long time = SPHelper.getInstance().getLong("gift_request_time" + account, 0);
            if (time == 0 || !DATE.isSameDayOfMillis(DATE.getFixedTimeStamp(), time)) {
                result = true;
            }
        }
        return result;
    }

    private void loadUserGift() {
        if (giftView != null) {
            giftView.requestGift(new UserGiftCallback() {
                @Override
                public void onGiftLoaded(UserGift userGift, Bitmap bitmap) {
                    // A null gift means nothing is offered, and the view is left as it is.
                    if (userGift != null) {
                        giftView.bindGift(userGift, bitmap);
                        giftView.show();
                    }
                }
            });
        }
    }
    //==================================================================

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldUserName, String newUserName) {
        // Starts true and turns false only after a real user switch while a session exists.
        boolean needBackSync = true;
        // The same non-empty name on both sides is not treated as a switch. Any other case counts
        // as a switch, including a null or empty old name.
        if (!TextUtils.isEmpty(oldUserName) && oldUserName.equals(newUserName)) {
        } else {
            // An open gift belongs to the previous user, so it is dismissed before the new user's
            // gift is requested.
            if (giftView != null && !giftView.isClosed() && giftView.isShowing()) {
                giftView.dismiss();
            }
            requestGiftIfNeeded();
            if (Account.getInstance().hasSession()) {
                // Marks a cloud sync as pending and returns false instead of the default true.
                CloudSyncState.pendingSync = true;
                needBackSync = false;
            }
        }
        return needBackSync;
    }

    public void bindItemHolder(BookItemHolder holder) {
        // Uses the manager created in onCreate, so this must not be called before onCreate.
        this.itemManager.bind(holder);
    }

    /**
     * 上报书籍/动漫/活动推荐位的曝光统计
     */
    public void reportRecommendExposure() {
        if (recommendReported)
            return;
        else
            recommendReported = true;
        ArrayList<BookItem> list = DBAdapter.getInstance().queryALLBook();
        if (list == null || list.size() == 0)
            return;
        // bookId keeps the ID of the last book whose source is 2, and only that book decides the
        // limit-free flag. For example, matching IDs 11 and 42 give cli_res_id "11,42", and the
        // check uses 42.
        int bookId = 0;
        boolean isExposure = false;
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            BookItem item = list.get(i);
            if (item.mBookSrc == 2) {
                // The comma is added only from the second match on, because isExposure is still
                // false for the first one.
                str.append(isExposure ? "," : "").append(item.mBookID);
                isExposure = true;
                bookId = item.mBookID;
            }
        }
        // If no book has source 2, no event is sent at all.
        if (isExposure) {
            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "bookshelf";
            eventMapData.page_name = "书架页";
            eventMapData.cli_res_type = "expose";
            eventMapData.cli_res_id = str.toString();
            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("book_type", "1");
            boolean free = LimitFreeManager.getInstance().isLimitFree(String.valueOf(bookId));
            extMap.put("activity_type", free? "限免":"");
            eventMapData.ext = extMap;
            Util.showEvent(eventMapData);
        }
    }

    @Override
    public void onBannerClick(View v, int position) {
        // Ignores clicks while the view is detached, before any banners have arrived, or at a
        // position past the end of the list.
        if (!isViewAttached() || banners == null || banners.size() <= position) return;

        IMultiData data = banners.get(position);
        // Kinds of IMultiData other than ShelfBanner are not handled on click.
        if (data == null || !(data instanceof ShelfBanner)) return;

        // The click is recorded twice: by book ID in the recommendation helper, and by book name
        // and ID through the behavior reporter.
        ShelfBanner bannerItem = (ShelfBanner) data;
        //推荐
        BookListDetailHelper.recordRecommendClick(String.valueOf(bannerItem.mBookId));
        BehaviorReporter.reportBannerClick(bannerItem.mBookName, bannerItem.mBookId);
    }

    @Override
    public void onSuccess(ArrayList<IMultiData> arrayList) {
        // If the view is detached, the result is dropped and the flag stays set, so the next
        // resume loads again.
        if (!isViewAttached()) return;
        SPHelperTemp.getInstance().setBoolean("sp_key_request_shelf_banner", false);
        // A null list keeps the previous banners, but the flag has already been cleared.
        if (arrayList != null) {
            banners = arrayList;
            mView.refreshBanners();
        }
    }

    /**
     * A failed load leaves the reload flag set, so the next onResume tries again.
     */
    @Override
    public void onError(int code, String msg) {

    }
}
