/*
 * Loads, sorts and searches the cloud library's three tabs (books, bought albums and reserves)
 * through one CloudBookRepository, and hands the results to the CloudFragment. Each book or album
 * request increments a counter on the fragment: albumRequestTag for books and directoryRequestTag
 * for albums, with reserveRequestTag also used in search. The callback returns that number
 * together with the result. Callbacks reach the presenter only through a WeakReference and drop
 * results once it or its view is gone. The static currentKeyword is set by searchBooks and reset
 * to empty by sortAndSwitchTab, and onDestroy releases the repository.
 */
package com.torbedor.iReader.ui.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import cloudbook.CloudBookRepository;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudBookPresenter extends FragmentPresenter<CloudFragment> {

    /**
     * Static and volatile, so every presenter shares one value, and a write on one thread is seen
     * by reads on others.
     */
    public static volatile String currentKeyword;

    /**
     * Created with the presenter and released in onDestroy; every load, sort, search and open goes
     * through it.
     */
    private CloudBookRepository cloudBookRepository = new CloudBookRepository();

    public CloudBookPresenter(CloudFragment fragment) {
        super(fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Issues three separate requests in order: bought albums without paging, then books, then
        // reserves.
        super.onViewCreated(view, savedInstanceState);
        //购买专辑
        loadBoughtAlbums(false);
        //云书籍
        loadCloudBooks();
        //预约
        initRepository();
    }

    //打开专辑 播放器
    public void openAlbumPlayer(int type, int bookId) {
        // Opens the player page for an album without starting playback; type is passed as reqType
        // and bookId as albumId.
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", type);
        bundle.putInt("albumId", bookId);
        bundle.putBoolean("isPlay", false);
        PluginRely.startActivityOrFragment(mView.getActivity(),
                "page://main/ClubPlayerActivity", bundle);
    }

    /**
     * Static nested class holding only a WeakReference, so a request that is still pending does
     * not keep the presenter and its fragment in memory.
     */
    private static class AlbumListCallback implements CloudBookRepository.CloudAlbumCallback {

        private WeakReference<CloudBookPresenter> presenterRef;

        /**
         * Set from the fragment's directoryRequestTag when the request is made, and passed back
         * unchanged with each result.
         */
        public int requestId;

        public AlbumListCallback(CloudBookPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onAlbumsLoaded(List<CloudAlbumItem> albums, boolean hasNext) {
            // Drops the result if the presenter has been collected or has no view. On success it
            // passes true together with the repository's has-next flag.
            if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onDirectoryLoaded(albums, true, hasNext, requestId);
            }
        }

        @Override
        public void onAlbumsFailed() {
            if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
                // A failure reports null albums, false, and no next page.
                presenterRef.get().getView().onDirectoryLoaded(null, false, false, requestId);
            }
        }
    }

    /**
     * Same weak-reference shape as AlbumListCallback, but for book results, tagged with
     * albumRequestTag and delivered through onAlbumLoaded.
     */
    private static class BookListCallback implements CloudBookRepository.CloudBookCallback {

        private WeakReference<CloudBookPresenter> presenterRef;

        public int requestId;

        public BookListCallback(CloudBookPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onCursorLoaded(Cursor cursor, List<String> groupNameList) {
            if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
                // Cursor results pass the group names as the second argument.
                presenterRef.get().getView().onAlbumLoaded(cursor, groupNameList, true, requestId);
            }
        }

        //搜索用
        @Override
        public void onCloudBooksLoaded(List<CloudBook> cloudBooks) {
            if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
                // Search results arrive as a list instead of a cursor, so the cursor argument is
                // null.
                presenterRef.get().getView().onAlbumLoaded(null, cloudBooks, true, requestId);
            }
        }

        @Override
        public void onLoadFailed() {
            if (presenterRef != null && presenterRef.get() != null && presenterRef.get().getView() != null) {
                // A failure passes null for both data arguments and false.
                presenterRef.get().getView().onAlbumLoaded(null, null, false, requestId);
            }
        }
    }

    public void loadBoughtAlbums(boolean needMore) {
        AlbumListCallback loadBuyedAlbumListener = new AlbumListCallback(this);
        // Because the increment comes first, the callback holds the new value: a tag of 4 becomes
        // 5 on the fragment and in the callback. The view must be present, since getView() is used
        // directly.
        loadBuyedAlbumListener.requestId = ++getView().directoryRequestTag;
        // needMore is passed straight through; onViewCreated passes false.
        cloudBookRepository.loadAlbums(this, loadBuyedAlbumListener, needMore);
    }

    public void loadCloudBooks() {
        BookListCallback loadCloudBookListener = new BookListCallback(this);
        loadCloudBookListener.requestId = ++getView().albumRequestTag;
        cloudBookRepository.loadBooks(this, loadCloudBookListener);
    }

    public void initRepository() {
        // No callback is made here; the repository is given the presenter itself.
        cloudBookRepository.loadReserves(this);
    }

    public void sortAndSwitchTab(final int tab, final int sortMode) {
        // Returns before touching the keyword if the view is already gone.
        if (getView() == null) {
            return;
        }
        // The shared keyword is cleared even when the tab check below returns early.
        currentKeyword = "";
        // A tab the repository reports as absent is ignored. Any value outside 0 to 2 still
        // scrolls and shows loading, and the deferred switch then does nothing for it.
        switch (tab) {
            case 0:
                if (!cloudBookRepository.hasBookTab()) {
                    return;
                }
                break;
            case 1:
                if (!cloudBookRepository.hasAlbumTab()) {
                    return;
                }
                break;
            case 2:
                if (!cloudBookRepository.hasReserveTab()) {
                    return;
                }
                break;
        }
        // Scrolls first, then posts the loading state and the sort to the view's handler, so they
        // run on a later message than the scroll.
        getView().scrollTabToTop(tab);
        //延迟加载
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mView.showLoading(tab);
                switch (tab) {
                    case 1:
                        AlbumListCallback loadBuyedAlbumListener = new AlbumListCallback(CloudBookPresenter.this);
                        loadBuyedAlbumListener.requestId = ++getView().directoryRequestTag;
                        // Each sort takes a fresh tag, so its result carries its own request
                        // number.
                        cloudBookRepository.sortAlbums(sortMode, loadBuyedAlbumListener);
                        break;
                    case 0:
                        BookListCallback loadCloudBookListener = new BookListCallback(CloudBookPresenter.this);
                        loadCloudBookListener.requestId = ++getView().albumRequestTag;
                        cloudBookRepository.sortBooks(sortMode, loadCloudBookListener);
                        break;
                    case 2:
                        // Reserves sort synchronously, and showing them is posted once more, one
                        // handler turn after the loading indicator appears.
                        getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getView().showReserveData(cloudBookRepository.sortReserves(sortMode),
                                        cloudBookRepository.hasReserveTab());
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //点击搜索框
    public void openSearchPlugin(String keyWord) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyWord);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cloudBookRepository.release();
    }

    public void searchBooks(String key) {

        // The keyword is stored even when the view is gone and no search runs.
        currentKeyword = key;
        if (getView() == null) {
            return;
        }
        // Each tab that exists gets its own loading state and tag, and the filter or sort mode is
        // read from the view at call time.
        if (cloudBookRepository.hasBookTab()) {
            getView().showLoading(0);
            cloudBookRepository.searchBooks(key, this, ++getView().albumRequestTag,
                    getView().getBookshelfFilter());
        }
        if (cloudBookRepository.hasAlbumTab()) {
            getView().showLoading(1);
            cloudBookRepository.searchAlbums(key, this, ++getView().directoryRequestTag,
                    getView().getSortMode());
        }
        if (cloudBookRepository.hasReserveTab()) {
            getView().showLoading(2);
            cloudBookRepository.searchReserves(key, this,
                    ++getView().reserveRequestTag, getView().getShelfStatusFilter());
        }
    }

    public void openAlbum(CloudAlbumItem clickCloudBook) {
        cloudBookRepository.openAlbum(this, clickCloudBook);
    }

    public void openReserveItem(CloudReserveBean.CloudReserveItem bookItem) {
        cloudBookRepository.openReserve(bookItem);
    }

}
