/*
 * Builds the HTML for a chapter that has not been bought and drives the reader's fee page, VIP
 * button and in-reader ads. getFeeHtmlItem picks one of three order templates from the read config
 * and fills it with the chapter title plus a loading hint, a retry link or preview text taken from
 * the static readOrderCache. replaceButtonValue then substitutes price, colors, images and button
 * placeholders. requestPreRead downloads preview text, stores it in the cache under book id plus
 * chapter number and asks the view to re-render that chapter, which calls getFeeHtmlItem again;
 * reload clears a cached preview and starts this cycle over. The other methods pass Bundles to the
 * ad proxy and ad view, report clicks and report page start/end under "ReadingPageName".
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.FreeBookHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.ui.fetcher.VipFetcher;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterFeePresenter extends FragmentPresenter<BookBrowserFragment> {

    /**
     * js与java交互时 重新加载点击事件url
     */
    public static final String URL_FEE_RELOAD = "fee_reload";

    /**
     * js与java交互时 自动订阅点击事件url
     */
    public static final String URL_CHAPTER_ORDER = "chapter_order";

    /**
     * 广告href
     */
    public static final String URL_AD_BUTTON_HREF = "ad_button_href";

    /**
     * 手动购买事件url
     */
    public static final String URL_BATCH_ORDER = "batch_order";

    /**
     * 预读内容加载失败的标志值
     */
    public static final String FEE_PREVIEW_LOAD_ERROR = "fee_preview_load_error";

    /**
     * 订阅章节指定章节数
     */
    public static final int ORDER_SPECIFIED_COUNT = -1;

    /**
     *  自动订阅
     */
    public static final int ORDER_AUTO = -2;

    /**
     * 订阅章节超过 20
     */
    public static final int ORDER_OVER_TWENTY = 20;

    /**
     *  订阅指定 10章
     */
    public static final int ORDER_TEN_CHAPTERS = 10;

    /**
     * 预读章节缓存， key 为书id加章节序号
     */
    public static HashMap<String, ReadOrder> readOrderCache = new HashMap<String, ReadOrder>();

    /**
     * 批量购买弹框点击值
     */
    public int batchOrderType;
    /**
     * Fetched from the book on the first getFeeHtmlItem call and then kept for this presenter; it
     * is indexed by chapIndex, so an index at or beyond its size throws inside the try and
     * getFeeHtmlItem returns null.
     */
    private ArrayList<ChapterItem> chapterList;

    /**
     * order.xhtml 模版
     */
    private String orderTemplate;

    /**
     * order_h.xhtml 模版
     */
    private String orderHorizontalTemplate;

    /**
     * order_v_h.xhtml 模版
     */
    private String orderTwoPageTemplate;

    /**
     * order_content.xhtml 模版
     */
    private String orderContentTemplate;
    /**
     * 预下载url在加载网络章时， 首先加载本地订阅页，等到url返回数据之后在加载内容
     */
    public boolean showPreReadContent = true;

    /**
     * Created together with its callback on the first requestVipInfo that finds no vipBean, then
     * reused for every later fetch.
     */
    private VipFetcher vipFetcher;

    private VipFetcher.VipFetcherCallback vipFetcherCallback;

    /**
     * Set only by a successful fetch; while it is non-null, requestVipInfo shows the button from
     * it without fetching again.
     */
    private VipBean vipBean;

    public ChapterFeePresenter(BookBrowserFragment view) {
        super(view);
    }

    /**
     * 加载章节未购买页面
     * @param bookId 书id
     * @param chapIndex 章节
     * @return 章节html数据
     */
    public JNIHtmlItem getFeeHtmlItem(String bookId, int chapIndex) {
        // The key is plain string concatenation: bookId "100" with chapIndex 4 gives "1005".
        // requestPreRead stores under bookId + downloadInfo.chapterId, so the two meet when that
        // chapterId equals chapIndex + 1.
        ReadOrder readOrder = readOrderCache.get(bookId + (chapIndex + 1));
        boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isHS = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        String data;
        float maxHeight;
        int errorTop;
        // Vertical layout without isHS, or non-vertical isHS without two-page, uses order_h; isHS
        // with two-page uses order_v_h; every other case (neither flag, or both flags without
        // two-page) uses order.xhtml.
        if (isVLayout && !isHS || !isVLayout && isHS && !enableTwoPage) {
            // Each template is read from the cover directory once and kept in its field; an empty
            // read is retried on the next call.
            if (TextUtils.isEmpty(orderHorizontalTemplate)) {
                orderHorizontalTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            }
            data = orderHorizontalTemplate;
            // maxHeight is the height handed to the layout core when cutting the preview, e.g. a
            // display width of 1080 gives 540; errorTop becomes the percentage height of the hint
            // paragraph.
            maxHeight = DeviceInfor.DisplayWidth() * 0.5f;
            errorTop = 0;
        } else if (isHS && enableTwoPage) {
            if (TextUtils.isEmpty(orderTwoPageTemplate)) {
                orderTwoPageTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
            }
            data = orderTwoPageTemplate;
            if (isVLayout) {
                maxHeight = DeviceInfor.DisplayHeight() * 0.4f;
            } else {
                maxHeight = DeviceInfor.DisplayWidth() * 0.8f;
            }
            errorTop = 30;
        } else {
            if (TextUtils.isEmpty(orderTemplate)) {
                orderTemplate = Util.readString(PATH.getCoverDir() + "order.xhtml");
            }
            data = orderTemplate;
            maxHeight = DeviceInfor.DisplayHeight() * 0.45f;
            errorTop = 20;
        }

        if (TextUtils.isEmpty(orderContentTemplate)) {
            orderContentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String contentData = orderContentTemplate;

        JNIHtmlItem jNIHtmlItem = new JNIHtmlItem();
        jNIHtmlItem.htmlPath = "";
        try {
            if (chapterList == null) {
                // mView is cast to reach the book field; getChapterList is asked with false, and a
                // null result ends the method with null.
                chapterList = ((BookBrowserFragment) mView).book.getChapterList(false);
            }
            if (chapterList == null)
                return null;
            ChapterItem chapterItem = chapterList.get(chapIndex);
            String chapterName = chapterItem.mName;
            if (TextUtils.isEmpty(chapterName)) {
                chapterName = "";
            }
            // With the preview turned off, the buttons are filled first and only the title heading
            // is then put in place of book_content, so the title text never passes through the
            // placeholder substitution.
            if (!showPreReadContent) {
                data = replaceButtonValue(data, readOrder, isVLayout);
                StringBuffer sb = new StringBuffer();
                sb.append("<h1 class=\"text-title-1\">");
                sb.append(chapterName);
                sb.append("</h1>");
                data = data.replaceAll("book_content", sb.toString());
            } else {
                // Three outcomes: the load-error marker gives a retry link, any other cached text
                // gives the preview, and no cached text gives a loading hint.
                if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
                    if (readOrder.mPreReadValue == FEE_PREVIEW_LOAD_ERROR) {
                        String error = "<p class=\"error_hint\" style=\"width:100%;height:" + errorTop +
                                "%;text-align:center;vertical-align: middle;\"><a href=\""
                                + ChapterFeePresenter.URL_FEE_RELOAD + "\" style=\"color:text50color;font-size: 12px;\">"
                                + APP.getString(R.string.idea_loading_fail) + "</a></p>";
                        StringBuffer sb = new StringBuffer();
                        sb.append("<h1 class=\"text-title-1\">");
                        sb.append(chapterName);
                        sb.append("</h1>");
                        sb.append(error);
                        data = data.replaceAll("book_content", sb.toString());
                    } else {
                        // The content template carries its own title placeholder, spelled
                        // "chapatername", which is filled before the preview is inserted.
                        contentData = contentData.replace("chapatername", chapterName);
                        // replace copies the preview text literally, so any '$' or '\' in it is
                        // kept as it is.
                        contentData = contentData.replace("book_content", readOrder.mPreReadValue);
                        // htmlData briefly holds the content page only so that it can be measured;
                        // it is overwritten with the full page once the template is filled.
                        jNIHtmlItem.htmlData = contentData.getBytes("utf-8");
                        // The measured page and maxHeight go to the layout core, whose returned
                        // text is rebuilt below with a heading and a trailing ellipsis.
                        String contentValue = ((BookBrowserFragment)mView).layoutCore.extractHtmlContentAbove(jNIHtmlItem, maxHeight);
                        if (!TextUtils.isEmpty(contentValue)) {
                            data = data.replace("book_content", buildContentHtml(contentValue, true));
                        } else {
                            // An empty extraction leaves just the chapter heading, with no preview
                            // paragraphs.
                            String content = "<h1 class=\"text-title-1\">" + chapterName + "</h1>";
                            data = data.replaceAll("book_content", content);
                        }
                    }
                } else {
                    // Shown while no preview is cached yet, e.g. before requestPreRead answers or
                    // after reload cleared it.
                    String loadding = "<p class=\"error_hint\" style=\"width:100%;height:" + errorTop +
                            "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;\">"
                            + APP.getString(R.string.dealing_tip) + "</p>";
                    StringBuffer sb = new StringBuffer();
                    sb.append("<h1 class=\"text-title-1\">");
                    sb.append(chapterName);
                    sb.append("</h1>");
                    sb.append(loadding);
                    data = data.replaceAll("book_content", sb.toString());
                }
                // Runs after the hint or preview is inserted, because the inserted markup itself
                // uses the text50color placeholder that this call turns into a real color.
                data = replaceButtonValue(data, readOrder, isVLayout);
            }
            // Any exception in this block, such as a chapter index outside the list or a template
            // that could not be read, is logged and yields null rather than a partial item.
            jNIHtmlItem.htmlData = data.getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return jNIHtmlItem;
    }

    /**
     * 替换button value
     */
    private String replaceButtonValue(String data, ReadOrder readOrder, boolean isVLayout) {
        // A price label appears only for a logged-in session with a positive price; e.g. price 1.5
        // becomes "150" followed by the coins string and a space.
        String price = "";
        if (Account.getInstance().hasSession()) {
            if (readOrder != null && readOrder.chargingInfo != null && readOrder.chargingInfo.price > 0) {
                price = (int) (readOrder.chargingInfo.price * 100) + APP.getString(R.string.coins) + " ";
            }
        }
        // The ad button is shown only when both its url and its description are non-empty;
        // otherwise its container is hidden.
        if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl) && !TextUtils.isEmpty(readOrder.mAdInfo.mDesc)) {
            data = data.replaceAll("ad_button_is_show", "block").replaceAll("ad_button_text", readOrder.mAdInfo.mDesc);
        } else {
            data = data.replaceAll("ad_button_is_show", "none");
        }
        // Colors come from the render config as ints; toHexString of 0xFF333333 gives "ff333333".
        // The text color is kept without '#' because Util.colorChangeAlpha receives the raw hex
        // string.
        String bgColor = "#" + Integer.toHexString(((BookBrowserFragment) mView).configChanger.getRenderConfig().getBgColor());
        String textColor = Integer.toHexString((((BookBrowserFragment) mView).configChanger.getRenderConfig().getFontColor()));
        data = data.replaceAll("filepath", PATH.getCoverDir());
        data = data.replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued));
        data = data.replaceAll("text30color", "#" + Util.colorChangeAlpha(textColor, "4C"));
        data = data.replaceAll("text50color", "#" + Util.colorChangeAlpha(textColor, "7F"));
        data = data.replaceAll("text80color", "#" + Util.colorChangeAlpha(textColor, "CC"));
        data = data.replaceAll("text_color","#" + textColor);
        data = data.replaceAll("bg_color", bgColor);

        // Vertical layout swaps in the _v button and discount images and a 90% container; the
        // horizontal branch keeps discount.png and uses 76%.
        if (isVLayout) {
            data = data.replaceAll("order_btn_bg", "order_btn_bg_v.png")
                    .replaceAll("discount.png", "discount_v.png")
                    .replaceAll("bottom_bottom_container_width", "90%");
        } else {
            data = data.replaceAll("order_btn_bg", "order_btn_bg.png")
                    .replaceAll("bottom_bottom_container_width", "76%");
        }

        // batchOrderType selects the button set: ten chapters shows the bottom buttons and hides
        // the more-chapters entry, twenty shows both with the batch-buy label, and any other value
        // hides the bottom container.
        if (batchOrderType == ORDER_TEN_CHAPTERS) {
            data = data.replaceAll("bottom_button_container_is_show", "block");
            // Without a price label, for example with no session, the top button reads as a
            // chapter download instead of a buy.
            if (TextUtils.isEmpty(price)) {
                data = data.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
            } else {
                data = data.replaceAll("top_button_title", price + APP.getString(R.string.book_pre_read_full_buy));
            }
            data = data.replaceAll("more_chap_is_show", "none").replaceAll("left_right_margin", "28");
        } else if (batchOrderType == ORDER_OVER_TWENTY) {
            data = data.replaceAll("bottom_button_container_is_show", "block").replaceAll("fee_page_download_more",
                    APP.getString(R.string.book_pre_read_batch_buy));
            if (TextUtils.isEmpty(price)) {
                data = data.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
            } else {
                data = data.replaceAll("top_button_title", price + APP.getString(R.string.book_pre_read_buy_chapter));
            }
            data = data.replaceAll("more_chap_is_show", "block").replaceAll("left_right_margin", "3");
        } else {
            data = data.replaceAll("bottom_button_container_is_show", "none").replaceAll("left_right_margin", "3");
        }
        // "discountTextIsShow" must be replaced before "discountText", since the latter is its
        // prefix and replacing it first would break the visibility placeholder.
        if (readOrder == null || readOrder.chargingInfo == null || TextUtils.isEmpty(readOrder.chargingInfo.discountInfo)) {
            data = data.replaceAll("discountTextIsShow", "none");
        } else {
            data = data.replaceAll("discountTextIsShow", "block").replaceAll("discountText", readOrder.chargingInfo.discountInfo);
        }
        return data;
    }

    /**
     *  重新加载
     */
    public void reload(final String bookId, final int chapterId) {
        if (readOrderCache != null) {
            String key = bookId + (chapterId + 1);
            ReadOrder readOrder = readOrderCache.get(key);
            // Clearing the cached preview makes the next render show the loading hint;
            // reloadChapterHtml gets the same 1-based number that is used in the key.
            if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
                readOrder.mPreReadValue = null;
                mView.reloadChapterHtml(chapterId + 1);
            }
            // A new preview is requested only when the order has a non-zero fee unit; otherwise
            // the whole chapter is reloaded through reloadChapter with the 0-based index.
            if (readOrder != null && readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit != 0) {
                requestPreRead(bookId, readOrder);
            } else {
                mView.reloadChapter(chapterId);
            }
        }

    }

    /**
     * 基础网络请求
     * @param bookId 书id
     * @param readOrder  对象
     */
    public void requestPreRead(final String bookId, final ReadOrder readOrder) {
        // Without download info or a preview URL the method returns quietly, and nothing is
        // re-rendered.
        if (readOrder == null || readOrder.downloadInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
            return;
        }

        String url = readOrder.downloadInfo.chapterPreReadUrl;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle httpClient, int eventType, Object data) {
                switch (eventType) {
                    // Event 0, and event 5 without string data, both send message 90072 with the
                    // book id parsed as int, so a non-numeric bookId throws NumberFormatException
                    // here.
                    case 0:
                        APP.sendMessage(90072
                                , Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
                        break;
                    case 5:// 返回预读文本
                        if (data != null && (data instanceof String) && readOrderCache != null) {
                            // The text is stored as paragraphs with no heading; getFeeHtmlItem
                            // adds the title when it builds the page.
                            readOrder.mPreReadValue = buildContentHtml((String) data, false);
                            // The same readOrder object is re-stored under book id plus the
                            // order's chapter id, the key getFeeHtmlItem looks up.
                            String key = bookId + readOrder.downloadInfo.chapterId;
                            readOrderCache.remove(key);
                            readOrderCache.put(key, readOrder);
                            if (mView != null) {
                                // Re-rendering the chapter makes the view call getFeeHtmlItem
                                // again, which now finds the preview text.
                                mView.reloadChapterHtml(readOrder.downloadInfo.chapterId);
                            }
                        } else {
                            APP.sendMessage(90072
                                    , Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Starts the request; results arrive only through the listener set above.
        httpChannel.getUrlString(url);
    }

    /**
     *
     * @param data 替换数据
     * @param isHasTitle 是否需要标题
     * @return html
     */
    private String buildContentHtml(String data, boolean isHasTitle) {
        // Returns null for empty input, and an empty string when every line is blank.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Blank lines are skipped; with a title, "Ch1\nAb\nCd" becomes an h1 "Ch1", a paragraph
        // "Ab" and a paragraph "C...".
        String[] strArray = data.split("\n");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strArray.length; i++) {
            String value = strArray[i];
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            // The first non-empty line becomes the heading only while nothing has been appended
            // yet; a single-line input therefore yields just a heading.
            if (isHasTitle && sb.length() <= 0) {
                sb.append("<h1 class=\"text-title-1\">");
                sb.append(value);
                sb.append("</h1>");
            } else {
                sb.append("<p class=\"bodytext\">");
                // String.split drops trailing empty strings, so the last element is the last text
                // line; its final character is cut and replaced by "..." to mark the preview as
                // cut off.
                if (isHasTitle && i == strArray.length - 1) {
                    sb.append(value.substring(0, value.length() - 1) + "...");
                } else {
                    sb.append(value);
                }
                sb.append("</p>");
            }
        }
        return sb.toString();
    }

    /**
     * 请求服务端会员接口
     */
    public void requestVipInfo() {
        if (vipBean == null) {
            if (vipFetcher == null) {
                vipFetcherCallback = new VipFetcher.VipFetcherCallback() {

                    @Override
                    public void onSuccess(VipBean vip) {
                        vipBean = vip;
                        showVipButton(vipBean);
                    }

                    @Override
                    public void onFail() {
                        // A failure shows the normal button and leaves vipBean null, so the next
                        // call fetches again.
                        showVipButton((VipBean) null);

                    }
                };
                vipFetcher = new VipFetcher(vipFetcherCallback);
            }
            // The fetch is keyed by the view's book id and its chapter index as a string.
            vipFetcher.fetch(getBookId(), getChapterIndex());
        } else {
            showVipButton(vipBean);
        }
    }

    /**
     * 根据服务端判断显示那种按钮， 是否需要显示开通vip按钮，通知fragment执行
     */
    public void showVipButton(VipBean vip) {
        // Nothing happens when the view is gone, e.g. a callback arriving after it was detached.
        if (getView() != null) {
            if (vip == null) {
                getView().showNormalOrderButton(0);
            } else if (vip.svip != null && vip.svip.vBuy == 1) {
                getView().showVipOrderButton(true, vip.svip.isVipUser, vip.svip.isVipBook);
            } else if (vip.vBuy == 1) {
                getView().showVipOrderButton(false, vip.isVipUser, vip.isVipBook);
            } else {
                getView().showNormalOrderButton(0);
            }
        }
    }

    public String getBookId() {
        return getView().getBookIdString();
    }

    public String getChapterIndex() {
        return String.valueOf(getView().getChapterIndex());
    }

    public String getBookName() {
        BookModel book = ((BookBrowserFragment)getView()).book;
        // Returns an empty name when no book or book item is loaded, so the ad extras always carry
        // a non-null name.
        return book != null && book.getBookItem() != null ? book.getBookItem().mName : "";
    }

    /**
     * 上报一些来源的数据
     * @param bookItem 书对象
     * @param chapIndex 章节
     * @param buttonName 按钮标识
     */
    public void reportClickEvent(BookItem bookItem, int chapIndex, String buttonName) {
        String bookId = String.valueOf(bookItem.mBookID);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bid", bookId);
        map.put("cid", String.valueOf(chapIndex));
        map.put("src", String.valueOf(bookItem.mBookSrc));
        map.put("bookname", bookItem.mName);
        map.put("tg", buttonName);
        // Every click sends a "bk" event with book id, chapter, source, name and button tag.
        BEvent.event("bk", map);
        // Books with source 2 also send a click event tagged as a bookshelf page, marked "限免" when
        // the book is in a free activity.
        if (bookItem.mBookSrc == 2) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "bk";
            data.cli_res_id = bookId;
            data.cli_res_name = bookItem.mName;
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("book_type", "1");
            boolean isFreeActivity = FreeBookHelper.getInstance().isFreeActivityBook(bookId);
            ext.put("activity_type", isFreeActivity? "限免" : "");
            data.ext = ext;
            Util.clickEvent(data);
        }
    }

    /**
     * 是否允许显示底部页面广告 (position_id 为 PAGES)
     */
    public boolean isShowPageAd(AdProxy ad, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        boolean isLoad = false;
        if (ad != null) {
            Bundle bundle = new Bundle();
            bundle.putString("position_id", "PAGES");
            bundle.putInt("chapter_index", chapterIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isChapterLastPage);
            bundle.putBoolean("is_next_flip", isNextFlip);
            // The ad proxy decides; without a proxy the answer is false.
            isLoad = ad.isShowAd(bundle);
        }
        return isLoad;
    }

    /**
     * 加载底部页面广告
     */
    public void loadPageAd(IAdView api, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        if (api != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chapter_index", chapterIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isChapterLastPage);
            bundle.putBoolean("is_next_flip", isNextFlip);
            bundle.putString("book_id", getBookId());
            bundle.putString("book_name", getBookName());
            // Extras are set before loadAd so that the load sees the page and book details.
            api.setExtras(bundle);
            api.loadAd();
        }
    }

    /**
     * 获取底部页面广告数据
     */
    public JNIHtmlItem getPageAdHtml(IAdView api) {
        JNIHtmlItem jniHtmlItem = null;
        if (api != null) {
            Bundle request = new Bundle();
            request.putString("transact_command", "get_html");
            // A null reply leaves the result null; a reply without "param_html" gives an item
            // whose htmlData is null.
            Bundle bundle = api.transact(request, null);
            if (bundle != null) {
                jniHtmlItem = new JNIHtmlItem();
                jniHtmlItem.htmlData = bundle.getByteArray("param_html");
                jniHtmlItem.htmlPath = "";
            }
        }
        return jniHtmlItem;
    }

    /**
     * 是否允许显示章节尾广告 (position_id 为 CHAPTEREND)
     * @return true 可显示, false 不可显示
     */
    public boolean isShowChapterEndAd(AdProxy ad, int chapterIndex) {
        boolean isLoad = false;
        if (ad != null) {
            Bundle bundle = new Bundle();
            bundle.putString("position_id", "CHAPTEREND");
            bundle.putInt("chapter_index", chapterIndex);
            isLoad = ad.isShowAd(bundle);
        }
        return isLoad;
    }

    /**
     * 加载章节尾广告
     */
    public void loadChapterEndAd(IAdView api) {
        if (api != null) {
            Bundle bundle = new Bundle();
            bundle.putString("book_id", getBookId());
            bundle.putString("book_name", getBookName());
            api.setExtras(bundle);
            api.loadAd();
        }
    }

    /**
     * 返回章节尾广告数据
     */
    public List<JNIChapterPatchItem> getChapterEndAdItems(IAdView api) {
        List<JNIChapterPatchItem> mPatchItems = null;
        if (api != null) {
            Bundle request = new Bundle();
            request.putString("transact_command", "get_html");
            Bundle bundle = api.transact(request, null);
            if (bundle != null) {
                byte[] html = bundle.getByteArray("param_html");
                // A list is returned only when the reply carries HTML, holding one patch item with
                // empty strings for its first two arguments; otherwise the result is null.
                if (html != null) {
                    mPatchItems = new ArrayList<>();
                    JNIChapterPatchItem jniHtmlItem = new JNIChapterPatchItem("", "", html);
                    mPatchItems.add(jniHtmlItem);
                }
            }
        }
        return mPatchItems;
    }

    /**
     * 点击事件
     */
    public void clickAd(IAdView api, String href) {
        if (api != null) {
            Bundle request = new Bundle();
            request.putString("transact_command", "click_ad");
            api.transact(request, null);
        }
    }

    public void shareApk() {
        // The share is reported with the book name and id before the share itself starts.
        BehaviorReporter.reportShareApk(getBookName(), getBookId());
        Share.getInstance().shareAPk();
    }

    @Override
    public void onResume() {
        super.onResume();
        TDHelper.onPageStart(getView().getActivity(), "ReadingPageName");
    }

    @Override
    public void onPause() {
        super.onPause();
        TDHelper.onPageEnd(getView().getActivity(), "ReadingPageName");
    }

    // ---- members the reader calls ----

    /** The fee unit of the book's last priced order (0 until one came). */
    public int payMode;

    /** The book opened: reported as a tap on it, its type as the button. */
    public void reportBookClick(BookItem bookItem, int chapIndex, String bookType) {
        reportClickEvent(bookItem, chapIndex, bookType);
    }

    /** The ad view shows on the page: it is told that it is on screen. */
    public void onAdViewShow(IAdView api) {
        if (api != null) {
            Bundle request = new Bundle();
            request.putString("transact_command", "Lifecycle");
            // The view is sent the resume lifecycle command, the same transact channel that is
            // used for fetching HTML and clicks.
            request.putString("Lifecycle", "lifecycle_on_resume");
            api.transact(request, null);
        }
    }
}
