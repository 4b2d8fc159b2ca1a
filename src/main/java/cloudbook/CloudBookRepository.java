/*
 * Each fetch goes through request, which tracks its HttpChannel in mChannels, parses the JSON
 * reply and hands the array to a ListCallback. Books and albums are fetched again for every load,
 * sort or search, and filtered and sorted in the callback. Reservations are fetched once into
 * mReserves and then filtered from there. mHasBooks, mHasAlbums and mReserves back the hasXTab
 * queries. release cancels all pending channels, and any later reply is ignored.
 */
package cloudbook;

import android.database.Cursor;
import android.os.Bundle;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.presenter.CloudBookPresenter;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The cloud shelf's requests: the user's cloud books, bought albums and reservations from the server, with the
 * tabs' filters, sorts and search applied to what the server lists.
 */
public class CloudBookRepository {

    public interface CloudAlbumCallback {
        void onAlbumsLoaded(List<CloudAlbumItem> albums, boolean hasNext);

        void onAlbumsFailed();
    }

    public interface CloudBookCallback {
        void onCursorLoaded(Cursor cursor, List<String> groupNameList);

        void onCloudBooksLoaded(List<CloudBook> cloudBooks);

        void onLoadFailed();
    }

    private interface ListCallback {
        void onList(JSONArray list, JSONObject body);
    }

    /**
     * Channels still waiting for a final event; each listener removes its own channel before
     * acting, so a request reports at most once.
     */
    private final List<HttpChannel> mChannels = new ArrayList<>();
    /**
     * True after the last book fetch got a list, false after a failed one, and false before any
     * fetch; mHasAlbums works the same for albums.
     */
    private boolean mHasBooks;
    private boolean mHasAlbums;
    /**
     * The last reservation list fetched; filterReserves builds filtered copies from it, and a
     * failed reload leaves it as it was.
     */
    private CloudReserveBean mReserves;

    public static String url(String path) {
        // The signed-in user's name goes in as usr, so each path lists that user's items.
        return URL.appendURLParamNoSign(URL.URL_BASE_PHP + path + "?usr=" + Account.getInstance().getUserName());
    }

    private void request(String path, final ListCallback callback) {
        final HttpChannel channel = new HttpChannel();
        mChannels.add(channel);
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                        && eventType != HttpChannel.EVENT_ERR_STATUS) {
                    return;
                }
                // After release, or after a first final event, the channel is gone from the list
                // and the reply is dropped.
                if (!mChannels.remove(channel)) {
                    return;
                }
                JSONObject json = null;
                try {
                    json = eventType == HttpChannel.EVENT_STRING ? new JSONObject((String) data) : null;
                } catch (Exception e) {
                    json = null;
                }
                // A non-string event, unparsable text, or a missing or non-zero code all call
                // onList with both arguments null.
                if (json == null || json.optInt("code", -1) != 0) {
                    callback.onList(null, null);
                } else {
                    JSONObject body = json.optJSONObject("body");
                    // When body is an object, the array is its list field and body is passed on;
                    // otherwise body itself is read as the array and null is passed as body.
                    callback.onList(body == null ? json.optJSONArray("body") : body.optJSONArray("list"), body);
                }
            }
        });
        channel.getUrlString(url(path));
    }

    private static void read(CloudAlbumItem item, JSONObject o) {
        item.mBookId = o.optInt("id");
        item.mBookName = o.optString("name");
        item.mAuthor = o.optString("author");
        item.mResType = o.optInt("resType");
        item.mIsAsset = o.optInt("asset");
        item.mTime = o.optLong("time");
        // Whether an item is on the shelf comes from the local database, looked up by id, not from
        // the reply.
        item.mIsInBookShelf = DBAdapter.getInstance().queryBookIDWithoutPath(item.mBookId, null) != null;
    }

    private static boolean matches(CloudAlbumItem item, String key) {
        // A null or empty key matches every item; otherwise the name or author must contain the
        // key, case-sensitively.
        return key == null || key.length() == 0 || item.mBookName.contains(key)
                || (item.mAuthor != null && item.mAuthor.contains(key));
    }

    private static String keyword() {
        return CloudBookPresenter.currentKeyword;
    }

    private static final Comparator<CloudAlbumItem> BY_TIME = new Comparator<CloudAlbumItem>() {
        @Override
        public int compare(CloudAlbumItem a, CloudAlbumItem b) {
            // Arguments are swapped for newest first: times 200 and 100 sort 200 ahead.
            return Long.compare(b.mTime, a.mTime);
        }
    };

    private static final Comparator<CloudAlbumItem> BY_NAME = new Comparator<CloudAlbumItem>() {
        @Override
        public int compare(CloudAlbumItem a, CloudAlbumItem b) {
            // String.compareTo orders by UTF-16 code units, so Latin capitals sort before lower
            // case.
            return a.mBookName.compareTo(b.mBookName);
        }
    };

    /** The books that pass the filter (all, bought, not bought, not on the shelf) and the keyword, newest first. */
    private void fetchBooks(final int filter, final String key, final CloudBookCallback callback) {
        request("/cloud/books", new ListCallback() {
            @Override
            public void onList(JSONArray list, JSONObject body) {
                mHasBooks = list != null;
                if (list == null) {
                    callback.onLoadFailed();
                    return;
                }
                List<CloudBook> books = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    CloudBook book = new CloudBook();
                    read(book, list.optJSONObject(i));
                    book.mSerial = list.optJSONObject(i).optInt("serial");
                    // Download status 4 is set only when the book is on the shelf and its file
                    // exists; otherwise 0.
                    book.mDownStatus = book.mIsInBookShelf && FILE.isExist(book.getFilePath()) ? 4 : 0;
                    // Example: a bought book on the shelf (asset 1) passes FILTER_PURCHASED, fails
                    // FILTER_UNPURCHASED, fails filter 3, and passes any other filter.
                    boolean pass = filter == CloudFragment.FILTER_PURCHASED ? book.mIsAsset == 1
                            : filter == CloudFragment.FILTER_UNPURCHASED ? book.mIsAsset != 1
                            : filter != 3 || !book.mIsInBookShelf;
                    if (pass && matches(book, key)) {
                        books.add(book);
                    }
                }
                // Books are sorted after filtering, so only the kept ones are ordered.
                Collections.sort(books, BY_TIME);
                callback.onCloudBooksLoaded(books);
            }
        });
    }

    /** The albums in time or name order, or those not on the shelf (mode 2), that match the keyword. */
    private void fetchAlbums(final int sortMode, final String key, final CloudAlbumCallback callback) {
        request("/cloud/albums", new ListCallback() {
            @Override
            public void onList(JSONArray list, JSONObject body) {
                mHasAlbums = list != null;
                if (list == null) {
                    callback.onAlbumsFailed();
                    return;
                }
                List<CloudAlbumItem> albums = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    CloudAlbumItem album = new CloudAlbumItem();
                    read(album, list.optJSONObject(i));
                    // Mode 2 drops albums already on the shelf; only mode 1 sorts by name, so mode
                    // 2 is in time order like the others.
                    if ((sortMode != 2 || !album.mIsInBookShelf) && matches(album, key)) {
                        albums.add(album);
                    }
                }
                Collections.sort(albums, sortMode == 1 ? BY_NAME : BY_TIME);
                // hasNext is always false here, since the whole list comes in one reply.
                callback.onAlbumsLoaded(albums, false);
            }
        });
    }

    public void loadAlbums(CloudBookPresenter presenter, CloudAlbumCallback callback, boolean needMore) {
        fetchAlbums(presenter.getView().getSortMode(), keyword(), callback);
    }

    public void loadBooks(CloudBookPresenter presenter, CloudBookCallback callback) {
        fetchBooks(presenter.getView().getBookshelfFilter(), keyword(), callback);
    }

    public void loadReserves(final CloudBookPresenter presenter) {
        // The view's tag is bumped before the request, and the reply passes back the tag this
        // request started with.
        final int tag = ++presenter.getView().reserveRequestTag;
        request("/cloud/reserves", new ListCallback() {
            @Override
            public void onList(JSONArray list, JSONObject body) {
                // On failure mReserves keeps the previous list, so hasReserveTab can stay true
                // while the view is told the load failed.
                if (list != null) {
                    mReserves = new CloudReserveBean();
                    mReserves.mTipMessage = body.optString("tip");
                    mReserves.mBookList = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        CloudReserveBean.CloudReserveItem item = new CloudReserveBean.CloudReserveItem();
                        read(item, list.optJSONObject(i));
                        item.mOnSale = list.optJSONObject(i).optInt("onSale") == 1;
                        mReserves.mBookList.add(item);
                    }
                }
                if (presenter.getView() != null) {
                    // On success the view gets the reservations filtered by its current status
                    // filter and keyword; on failure it gets null and false. A view that is gone
                    // is skipped.
                    presenter.getView().onReserveLoaded(list == null ? null
                            : filterReserves(presenter.getView().getShelfStatusFilter(), keyword()), list != null, tag);
                }
            }
        });
    }

    public boolean hasBookTab() {
        return mHasBooks;
    }

    public boolean hasAlbumTab() {
        return mHasAlbums;
    }

    public boolean hasReserveTab() {
        return mReserves != null;
    }

    /**
     * Sorting fetches the books again from the server rather than reordering a list already
     * loaded; sortAlbums does the same.
     */
    public void sortBooks(int filter, CloudBookCallback callback) {
        fetchBooks(filter, keyword(), callback);
    }

    public void sortAlbums(int sortMode, CloudAlbumCallback callback) {
        fetchAlbums(sortMode, keyword(), callback);
    }

    public CloudReserveBean sortReserves(int status) {
        // Unlike books and albums, reservations are filtered from the stored list with no request;
        // the result is null before any successful load.
        return filterReserves(status, keyword());
    }

    /** The reservations of all, on sale (1) or not on sale yet (2), that match the keyword. */
    private CloudReserveBean filterReserves(int status, String key) {
        if (mReserves == null) {
            return null;
        }
        CloudReserveBean bean = new CloudReserveBean();
        bean.mTipMessage = mReserves.mTipMessage;
        bean.mBookList = new ArrayList<>();
        for (CloudReserveBean.CloudReserveItem item : mReserves.mBookList) {
            // STATUS_ALL keeps every item; STATUS_ON_SHELF keeps items on sale, and any other
            // status keeps those not on sale.
            if ((status == CloudFragment.STATUS_ALL || item.mOnSale == (status == CloudFragment.STATUS_ON_SHELF))
                    && matches(item, key)) {
                bean.mBookList.add(item);
            }
        }
        return bean;
    }

    /**
     * The result goes to the view's onAlbumLoaded with the caller's tag; fetchBooks never calls
     * onCursorLoaded, so it is left empty.
     */
    public void searchBooks(String key, final CloudBookPresenter presenter, final int tag, int filter) {
        fetchBooks(filter, key, new CloudBookCallback() {
            @Override
            public void onCursorLoaded(Cursor cursor, List<String> groupNameList) {
            }

            @Override
            public void onCloudBooksLoaded(List<CloudBook> cloudBooks) {
                if (presenter.getView() != null) {
                    presenter.getView().onAlbumLoaded(null, cloudBooks, true, tag);
                }
            }

            @Override
            public void onLoadFailed() {
                if (presenter.getView() != null) {
                    presenter.getView().onAlbumLoaded(null, null, false, tag);
                }
            }
        });
    }

    /**
     * The result goes to the view's onDirectoryLoaded with the caller's tag, and hasNext is false
     * from fetchAlbums.
     */
    public void searchAlbums(String key, final CloudBookPresenter presenter, final int tag, int sortMode) {
        fetchAlbums(sortMode, key, new CloudAlbumCallback() {
            @Override
            public void onAlbumsLoaded(List<CloudAlbumItem> albums, boolean hasNext) {
                if (presenter.getView() != null) {
                    presenter.getView().onDirectoryLoaded(albums, true, hasNext, tag);
                }
            }

            @Override
            public void onAlbumsFailed() {
                if (presenter.getView() != null) {
                    presenter.getView().onDirectoryLoaded(null, false, false, tag);
                }
            }
        });
    }

    public void searchReserves(String key, CloudBookPresenter presenter, int tag, int status) {
        // Filters the stored reservations with the given key, not the current keyword, and makes
        // no request.
        presenter.getView().onReserveLoaded(filterReserves(status, key), hasReserveTab(), tag);
    }

    /** A book read while the list showed the unbought ones is looked at again; an album opens its player. */
    public void openAlbum(CloudBookPresenter presenter, CloudAlbumItem item) {
        // CloudBook items re-sort and switch to the album tab using the view's current book
        // filter; any other item opens the player by its resource type and id.
        if (item instanceof CloudBook) {
            presenter.sortAndSwitchTab(CloudFragment.TAB_ALBUM, presenter.getView().getBookshelfFilter());
        } else {
            presenter.openAlbumPlayer(item.mResType, item.mBookId);
        }
    }

    /** A reserved book opens its detail page (the book detail plug-in's). */
    public void openReserve(CloudReserveBean.CloudReserveItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("bookId", item.getBookId());
        // The detail page gets the book id as the string "bookId".
        PluginRely.startActivityOrFragment(APP.getCurrActivity(), "page://pluginwebdiff_bookdetail/BookDetailFragment", bundle);
    }

    public void release() {
        // Cancels each pending channel and forgets it; a reply that still arrives finds its
        // channel gone and is dropped.
        for (HttpChannel channel : mChannels) {
            channel.cancel();
        }
        mChannels.clear();
    }
}
