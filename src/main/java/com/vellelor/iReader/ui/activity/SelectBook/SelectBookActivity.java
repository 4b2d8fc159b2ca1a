/*
 * Runs a first-launch book selection screen: it shows the free-selection fragment, then posts a
 * default selection whose bit flags become a comma-separated category list sent to the
 * book-classify endpoint. The HTTP listener passes the JSON reply through handleResponse,
 * parseCategories and parseBooks into the shared categories list, but only when the reply's
 * category string matches currentCategories, the last one requested. Message 180 ends the flow
 * through finishSelection, and is held back until at least MIN_LOADING_MILLIS have passed since
 * the request was sent. finishSelection compares built-in book ids from a raw XML resource with
 * the server books, deletes or downloads books accordingly, records the app version and closes the
 * activity.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.AppCleaner;
import com.torbedor.iReader.app.VersionRecorder;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelListManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.cartoon.CartoonDownloader;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import epub.task.ChapPackDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SelectBookActivity extends ActivityBase {
    public static final int REQUEST_CODE = 3150;
    /**
     * Shortest time in milliseconds between sending the classify request and finishing; a 180
     * message that arrives earlier is postponed by the difference.
     */
    private static final int MIN_LOADING_MILLIS = 1190;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private SelectBookFreeFragment freeFragment;
    private SelectLoadingFragment loadingFragment;
    /**
     * Cleared by requestBookClassify and parseCategories, filled from the HTTP reply and read by
     * finishSelection; copy-on-write means iteration works on a snapshot even if the list changes
     * meanwhile.
     */
    private List<BookCategory> categories;
    /**
     * Built-in book ids from the raw internal_books resource; loadInternalBookIds appends to it
     * and nothing here clears it.
     */
    private ArrayList<Integer> bookIds;
    /**
     * 请求图书分类参数
     */
    private String currentCategories;
    /**
     * Time the last classify request was sent, used by message 180 to measure how long loading has
     * lasted.
     */
    private long loadStartTime;

    public static class RequestParamKeys {
        /** sid */
        public static final String ZYSID = "zysid";
        /** eid */
        public static final String ZYEID = "zyeid";
        /** 用户名 */
        public static final String USER_NAME = "user_name";
        /** 版本号 */
        public static final String VERSION_ID = "version_id";
        /** 渠道 */
        public static final String CHANNEL = "channel";
        /** 渠道ID */
        public static final String CHANNEL_ID = "channel_id";
        /** 分类 */
        public static final String PREFER = "prefer";
        /** 分类ID */
        public static final String PREFER_ID = "preferId";
        /** 性别 */
        public static final String GENDER = "gender";
    }

    /**
     * Only string results are handled; any other event code is ignored, so categories stays as
     * requestBookClassify cleared it.
     */
    private HttpEventListener httpListener = new HttpEventListener() {

        @Override
        public void onHttpEvent(HttpClientHandle httpClient, int what, Object arg) {
            switch (what) {
                case HttpChannel.EVENT_STRING:
                    String result = (String) arg;
                    LOG.I("LOG", "result:" + result);
                    handleResponse(result);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true for the two codes handled here and otherwise defers to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 180:
                // 加载时间不足 MIN_LOADING_MILLIS 时延后结束
                long diffTime = System.currentTimeMillis() - loadStartTime;
                // Example: with 400 ms elapsed the message is re-sent after 790 ms; a non-positive
                // difference, as from a clock moved back, finishes at once. removeMessages keeps
                // only one 180 pending.
                if (diffTime > 0 && diffTime < MIN_LOADING_MILLIS) {
                    getHandler().removeMessages(180);
                    getHandler().sendEmptyMessageDelayed(180, MIN_LOADING_MILLIS - diffTime);
                } else {
                    finishSelection();
                }
                break;
            case 920020: {
                if (msg.obj != null) {
                    // The boxed Integer is unboxed here; an obj of any other type would throw
                    // ClassCastException.
                    int selectFlag = (int) msg.obj;
                    setSelectFlags(selectFlag);
                }
            }
            break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_book);
        // Window and decor backgrounds are cleared so only the fragment content is painted.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);
        initData();
        // Posted rather than called, so the first request is made from handleMessage after
        // onCreate returns.
        postDefaultSelect();
    }

    private void postDefaultSelect() {
        Message msg = Message.obtain();
        msg.what = 920020;
        // 位标志：3 表示分类 1 与 2 均选中
        msg.obj = 3;
        getHandler().sendMessage(msg);
    }

    private void initData() {
        bookIds = new ArrayList<>();
        categories = new CopyOnWriteArrayList<>();
        initFragments();
        BEvent.event("loading_new");
    }

    private void initFragments() {
        freeFragment = new SelectBookFreeFragment();
        loadingFragment = new SelectLoadingFragment();
        fragmentManager = getSupportFragmentManager();
        showFreeFragment();
    }

    private void showFreeFragment() {
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, freeFragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of losing it on restore.
        transaction.commitAllowingStateLoss();
    }

    private void reportCategories(String categories) {
        // The categories are sent as an already formed query fragment to the channel list loader.
        ChannelListManager.getInstance().loadChannels("&categories=" + categories);
    }

    private void requestBookClassify(String categories) {
        // Sends only when the list is null, differs from the last one requested, or nothing is
        // loaded yet and no app version has been stored; e.g. asking twice for "1,2" after data
        // arrived sends once.
        if (categories == null || !categories.equals(currentCategories)
                || (!hasCategoryData() && TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", "")))) {
            this.currentCategories = categories;
            // Cleared before sending, so a finish that comes before the reply sees no server
            // books.
            this.categories.clear();
            HttpChannel httpChannel = new HttpChannel();
            StringBuilder sb = new StringBuilder();
            sb.append("?channel=").append(Device.CHANNEL_ID);
            sb.append("&version=").append(Device.APP_UPDATE_VERSION);
            sb.append("&categories=").append(categories);
            sb.append("&sex=1");
            try {
                // The device model is URL-encoded; if utf-8 were unsupported the literal abc is
                // sent instead.
                sb.append("&model=").append(URLEncoder.encode(DeviceInfor.mModelNumber, "utf-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                sb.append("&model=abc");
            }
            LOG.I("LOG", "categories:" + categories);
            httpChannel.setOnHttpEventListener(httpListener);
            httpChannel.getUrlString(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V5400 + sb.toString()));
            // Set after issuing the request, so the minimum loading time counts from here.
            loadStartTime = System.currentTimeMillis();
        }
    }

    private boolean hasCategoryData() {
        return categories != null && categories.size() > 0;
    }

    private void finishSelection() {
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        VersionRecorder.record(2, Device.APP_UPDATE_VERSION);
        // Must run before the comparison below, since it fills bookIds.
        loadInternalBookIds();
        ArrayList<Integer> innerNoExistList = new ArrayList<>();
        ArrayList<BookInfo> innerExistList = new ArrayList<>();
        ArrayList<BookInfo> serverBookList = new ArrayList<>();
        if (categories.size() > 0) {
            for (BookCategory book : categories) {
                serverBookList.add(book.book);
            }
        }
        if (bookIds.size() > 0) {
            for (int bookId : bookIds) {
                // With no server books every built-in id counts as existing, so an empty or failed
                // reply never leads to deleting built-in books.
                boolean isExist = serverBookList.size() == 0;
                for (BookInfo book : serverBookList) {
                    //内置书籍在服务器上有数据
                    if (book.bookId == bookId) {
                        innerExistList.add(book);
                        isExist = true;
                        break;
                    }
                }
                //内置书籍在服务器上不存在
                if (!isExist) {
                    innerNoExistList.add(bookId);
                }
            }
        }
        // serverBookList also serves as the download list; processBooks removes the matched
        // built-in entries from it.
        processBooks(innerNoExistList, innerExistList, serverBookList);
        reportLoadingEvent();
        // The finish override also runs AppCleaner and records the version again before closing.
        finish();
    }

    private void hideLoading() {
        if (loadingFragment != null) {
            loadingFragment.stopLoading();
        }
    }

    /**
     * @param innerNoExistList 服务器上不存在的内置书籍ID列表
     * @param innerExistList   服务器上也存在的内置书籍列表
     * @param downloadList     需要下载的书籍列表
     */
    private void processBooks(List<Integer> innerNoExistList, List<BookInfo> innerExistList, List<BookInfo> downloadList) {
        if (innerExistList != null && innerExistList.size() > 0) {//从下载列表中移除已有的书籍
            for (int i = 0; i < innerExistList.size(); i++) {
                // Removes the entries that were taken from serverBookList when they matched a
                // built-in id, so only books that are not built in remain to download.
                downloadList.remove(innerExistList.get(i));
            }
        }
        if (innerNoExistList != null && innerNoExistList.size() > 0) {//删除服务器上不存在的内置书籍
            List<Integer> insertBookIds = BookshelfManager.getInstance().getInsertBookIds();
            for (int i = 0; i < innerNoExistList.size(); i++) {
                int bookId = innerNoExistList.get(i);
                //判断是否为内置书籍
                if (insertBookIds != null && insertBookIds.contains(bookId)) {
                    DBAdapter.getInstance().deleteBookByBookId(bookId);
                }
            }
        }
        for (int i = 0; i < downloadList.size(); i++) {
            BookInfo book = downloadList.get(i);
            // The comic branch sits outside the try below, so its exceptions are not caught here.
            if (book.catalogType == 2) {//漫画
                CartoonDownloader.download(String.valueOf(book.bookId), 1, 1,
                        FILE.getNameNoPostfix(book.fileName),
                        1, false, null);
            } else {
                // Non-comic entries without a file name are skipped.
                if (TextUtils.isEmpty(book.fileName)) continue;
                try {
                    if (book.bookType == 1) {//图书包下载
                        ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                        chapPackInfo.bookName = book.fileName;
                        chapPackInfo.bookId = book.bookId;
                        chapPackInfo.downloadURL = book.downloadUrl;
                        chapPackInfo.startIndex = 1;
                        chapPackInfo.endIndex = -1;
                        BookCatalog bookCatalog = new BookCatalog();
                        bookCatalog.bookId = book.bookId;
                        bookCatalog.bookType = book.bookType;
                        ChapPackDownloader.getInstance().download(bookCatalog, 5, chapPackInfo);
                    } else {//其它类型图书下载
                        String bookDir = PATH.getBookDir();
                        // The file name arrives URL-encoded and is decoded before being joined to
                        // the book directory.
                        String saveFile = bookDir + URLDecoder.decode(book.fileName, "utf-8");
                        // Skips names that resolve outside the book directory, e.g. one that
                        // decodes to ../x.
                        if (!isInsideDir(bookDir, saveFile)) continue;
                        HashMap<String, Object> paramsMap = new HashMap<>();
                        paramsMap.put("getDRMAuth", false);
                        paramsMap.put("bookVersion", 0);
                        paramsMap.put("resourceName", book.genreName);
                        paramsMap.put("resourceId", book.genreId);
                        paramsMap.put("resourceType", book.catalogType);
                        paramsMap.put("resourceVersion", book.orderId);
                        paramsMap.put("notShowToast", true);
                        BookDownloader.getInstance().download(book.bookId, saveFile, 0, "", book.downloadUrl, paramsMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison; the appended
     * separator keeps /books2/a from passing for the base /books. An IOException from resolving
     * reaches the per-book catch in processBooks.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Synchronized so overlapping replies cannot interleave clearing and filling. A reply whose
     * categories field differs from currentCategories is dropped and leaves the list empty; a
     * missing field throws and is logged with the same result.
     */
    private synchronized void parseCategories(String data) {
        try {
            categories.clear();
            JSONObject jDataObject = new JSONObject(data);
            String categoryName = jDataObject.getString("categories");
            if (currentCategories != null && currentCategories.equals(categoryName)) {
                JSONArray jMaleArray = jDataObject.getJSONArray("books");
                parseBooks(jMaleArray, categories);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element becomes one BookCategory wrapping a BookInfo; opt getters give 0 or an
     * empty string for missing keys, and is_epub_serial counts as true only when it equals 1.
     * Catalog type and genre data are read only when the nested objects exist, and a non-object
     * element throws and stops the loop.
     */
    private void parseBooks(JSONArray jArray, List<BookCategory> classfyLists) throws JSONException {
        int count = jArray == null ? 0 : jArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject jmale = jArray.getJSONObject(i);
            if (jmale == null) continue;
            BookCategory classfy = new BookCategory();
            BookInfo book = new BookInfo();
            classfy.categoryName = jmale.optString("category_name");
            book.bookId = jmale.optInt("bk_id");
            book.bookType = jmale.optInt("bk_type");
            book.downloadUrl = jmale.optString("bk_url");
            book.fileName = jmale.optString("file_name");
            int epubSerial = jmale.optInt("is_epub_serial");
            book.isEpubSerial = (epubSerial == 1);
            JSONObject jsonCatalog = jmale.optJSONObject("bk_catalog");
            if (jsonCatalog != null) {
                JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
                book.catalogType = jsonCatalog.optInt("type");
                if (jsonCatalogData != null) {
                    book.genreName = jsonCatalogData.optString("genreName");
                    book.genreId = jsonCatalogData.optInt("genreId");
                    book.orderId = jsonCatalogData.optInt("orderId");
                }
            }
            classfy.book = book;
            classfyLists.add(classfy);
        }
    }

    private void handleResponse(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            // A missing code defaults to -1, so only an explicit 0 is parsed; body is read as a
            // string and parsed again as JSON.
            int code = jObject.optInt("code", -1);
            if (code == 0) {
                String data = jObject.optString("body");
                parseCategories(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element named BookId contributes its first attribute as an int. A parse or number error
     * stops reading but keeps the ids already added, and the stream is closed in finally with
     * close errors ignored.
     */
    private void loadInternalBookIds() {
        InputStream inStream = null;
        try {
            inStream = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxparser = factory.newSAXParser();
            saxparser.parse(inStream, new DefaultHandler() {
                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                }

                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    String value = attributes.getValue(0);
                    if (qName.equals("BookId")) {
                        bookIds.add(Integer.parseInt(value));
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void reportLoadingEvent() {
        ArrayMap<String, String> eventMap = new ArrayMap<>();
        // The event always carries the fixed sex value 0.
        eventMap.put("sex", "0");
        BEvent.event("loading_sexuality", eventMap);
    }

    @Override
    protected void initToolbar() {

    }

    @Override
    protected void setCurrAcvitity() {

    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Back reaches the cover fragment manager only while it shows a fragment; otherwise the press
     * is swallowed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (getCoverFragmentManager().getTopFragment() != null) {
            getCoverFragmentManager().onBackPress();
        }
    }

    /**
     * Each close goes through here: AppCleaner runs, and the current version is stored in SPHelper
     * and recorded before the activity finishes.
     */
    @Override
    public void finish() {
        AppCleaner.clear();
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        VersionRecorder.record(2, Device.APP_UPDATE_VERSION);
        super.finish();
    }

    /**
     * Bit n-1 set means category n: 3 (binary 11) gives "1,2" and 5 (binary 101) gives "1,3". Zero
     * or negative flags produce no request.
     */
    public void setSelectFlags(int currSelectFlag) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        while (currSelectFlag > 0) {
            if ((currSelectFlag & 1) == 1) {
                sb.append(i).append(",");
            }
            currSelectFlag >>= 1;
            ++i;
        }
        if (sb.length() > 0) {
            // Drops the trailing comma.
            sb.deleteCharAt(sb.length() - 1);
            //请求列表,参数是用，号分隔的分类Id
            requestBookClassify(sb.toString());
        }
    }
}
