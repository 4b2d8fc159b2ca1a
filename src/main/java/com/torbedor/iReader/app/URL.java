package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's addresses. The base is the debug config's custom host (AppDgConfig.customHost), which
 * runs and tests point at the server; it is read when this class is first used. Without it the
 * addresses have no host and every request fails as a network error.
 */
public class URL {
    /**
     * Declared first on purpose: a static field set by a method call is filled in text order, so
     * constants declared above it would read null here. All constants read the host once, when the
     * class is first used.
     */
    public static final String URL_BASE_PHP = getBaseUrl();

    /** The caller appends its own sorted parameters. */
    public static final String URL_MINE_INFO = URL_BASE_PHP + "/zytc/public/index.php?ca=User.MineInfo&";
    /**
     * These paths carry no query, so build() adds the "?" itself.
     */
    public static final String URL_ACCOUNT_K12_REGIST = URL_BASE_PHP + "/zyuc/api/k12/register";
    public static final String URL_ACCOUNT_K12_USER_INFO = URL_BASE_PHP + "/zyuc/api/k12/userinfo";
    public static final String URL_ACCOUNT_K12_PCODE_GET = URL_BASE_PHP + "/zyuc/api/k12/pcode";
    public static final String URL_ACCOUNT_K12_QR_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/qrlogin";
    public static final String URL_ACCOUNT_K12_BINDPHONE = URL_BASE_PHP + "/zyuc/api/k12/bindphone";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN = URL_BASE_PHP + "/zyuc/api/k12/changephone/origin";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_NEW = URL_BASE_PHP + "/zyuc/api/k12/changephone/new";
    public static final String URL_ACCOUNT_K12_PLATFORM_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/platformlogin";
    public static final String URL_ACCOUNT_PASSWORD_REST = URL_BASE_PHP + "/zyuc/api/password/reset";
    public static final String URL_ACCOUNT_PWD_CHANGE_SID = URL_BASE_PHP + "/zyuc/api/password/changebysid";
    public static final String URL_ACCOUNT_PWD_CHANGE_PWD = URL_BASE_PHP + "/zyuc/api/password/changebypwd";
    public static final String URL_ACCOUNT_AUTH_CODE = URL_BASE_PHP + "/zyuc/api/auth/code";
    public static final String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_BASE_PHP + "/zyuc/api/auth/token";
    public static final String URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/zyuc/api/user/info";
    public static final String URL_AUTO_REGISTER = URL_BASE_PHP + "/zyuc/api/autoregister";
    public static final String URL_USER_INFOR = URL_BASE_PHP + "/zyuc/api/user/infor";
    public static final String URL_ACCOUNT_K12_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/login";
    public static final String URL_ACCOUNT_SMS_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/smslogin";
    /** The reading-experience sync; the user is the common parameter "usr". */
    public static final String URL_EXP_UPLOAD = URL_BASE_PHP + "/zyuc/api/exp/upload";
    public static final String URL_EXP_DOWN = URL_BASE_PHP + "/zyuc/api/exp/down";

    private static String getBaseUrl() {
        String host = AppDgConfig.customHost == null ? "" : AppDgConfig.customHost.trim();
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /** Adds the common parameters and the signature over the whole query. */
    public static String appendURLParam(String url) {
        return build(url, true);
    }

    /** Adds the common parameters without a signature. */
    public static String appendURLParamNoSign(String url) {
        return build(url, false);
    }

    private static String build(String url, boolean sign) {
        // Only the first '?' splits, so a '?' inside the query stays part of a value.
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        Map<String, String> params = new LinkedHashMap<>();
        if (q >= 0) {
            // split drops trailing empty strings, so a URL ending in "&" (URL_MINE_INFO) adds no
            // empty pair. Empty pairs from "&&" are skipped below.
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    // A pair without '=' keeps its key with an empty value and comes out as
                    // "key=". For a repeated key the last value wins, at the first one's place.
                    // Nothing is decoded or encoded.
                    params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }
        // Added before signing so that timestamp and usr are covered by the signature.
        addCommonParams(params);
        // A "sign" already in the URL is always dropped, so signing twice replaces the old
        // signature, and the unsigned form never carries one.
        params.remove("sign");
        if (sign) {
            params.put("sign", sign(params));
        }
        // The order is the caller's parameters, then timestamp and usr, then sign. For example,
        // "h/p?a=1&b" gives "h/p?a=1&b=&timestamp=…&usr=…&sign=…". The '?' is always followed by
        // parameters.
        StringBuilder sb = new StringBuilder(path).append('?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The parameters every request carries: the time and the user (those it already has are kept). */
    public static void addCommonParams(Map<String, String> params) {
        // A value the caller already set is kept, so a caller can pin its own timestamp or user.
        if (!params.containsKey("timestamp")) {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        }
        if (!params.containsKey("usr")) {
            params.put("usr", com.torbedor.iReader.account.Account.getInstance().getUserName());
        }
    }

    /** The signature: MD5 of the parameters sorted by key, without "sign" itself. */
    public static String sign(Map<String, String> params) {
        // Works on a copy, so the caller's map keeps its own "sign".
        Map<String, String> copy = new LinkedHashMap<>(params);
        copy.remove("sign");
        return MD5.getMD5(Util.getSortedParamStr(copy));
    }

    /** The skins' zips, "<name>.zip" each. */
    public static final String URL_SKIN_DOWNLOAD = URL_BASE_PHP + "/zyskin/";

    // The store, discover and message lists.
    public static final String URL_DISCOVER = URL_BASE_PHP + "/zytc/public/index.php?ca=Discover.Index";
    /**
     * These already open the query with "?ca=", so callers add parameters with "&". build() keeps
     * ca first.
     */
    public static final String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zytc/public/index.php?ca=Store.Category";
    public static final String URL_CHANNEL_LIST = URL_BASE_PHP + "/zytc/public/index.php?ca=Channel.List";
    public static final String URL_CHANNEL_SAVE = URL_BASE_PHP + "/zytc/public/index.php?ca=Channel.Save";
    public static final String URL_MESSAGE_LIST = URL_BASE_PHP + "/zytc/public/index.php?ca=Message.List";
    public static final String URL_MESSAGE_DELETE = URL_BASE_PHP + "/zytc/public/index.php?ca=Message.Delete";
    public static final String URL_MESSAGE_READ_ALL = URL_BASE_PHP + "/zytc/public/index.php?ca=Message.ReadAll";

    // ---- the bookshelf ----
    /** The online account page; the caller appends "&to=...". */
    public static final String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/zytc/public/index.php?ca=User.Account";
    /** The shelf's top banner list. */
    public static final String URL_SHELF_BANNER = URL_BASE_PHP + "/zytc/public/index.php?ca=Shelf.Banner";
    /** The daily gift of a user; the caller appends "usr=...". */
    public static final String URL_USER_GIFT = URL_BASE_PHP + "/zytc/public/index.php?ca=User.Gift&";
    /** The chapter counts of the shelf's books; the caller appends "bids=1,2,...". */
    public static final String URL_CHAPTER_UPDATE = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.ChapterUpdate&";

    /** The first-run selection's books of the chosen categories. */
    public static final String URL_GET_BOOK_CLASSFY_V5400 = URL_BASE_PHP + "/zybk/api/bookclassify";

    // The editor: whether the user may insert images.
    public static final String URL_EDITOR_TOPIC_AUTH = URL_BASE_PHP + "/editor/api/topic/auth";

    // The book lists.
    public static final String URL_BOOKLIST_API = URL_BASE_PHP + "/booklist/api/";
    /**
     * Ends in "bid=", so the id is appended directly.
     */
    public static final String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/booklist/share?bid=";

    // The comic reader: a comic's chapters.
    public static final String URL_CARTOON_CHAPTERS = URL_BASE_PHP + "/cartoon/api/chapters?id=";

    // The share card (UIShareCard): the book's share page (its QR code), a book's cover, the private-note check.
    public static final String URL_SHARE_BASE = URL_BASE_PHP;
    /**
     * Ends in "/", so a cover's file name is appended directly.
     */
    public static final String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/files/covers/";
    public static final String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/share/api/note/check";

    // The reader's dictionary: the plug-ins' packages, "<plug-in id>.zip" each.
    public static final String URL_PLUGIN_DOWNLOAD = URL_BASE_PHP + "/zyplugin/";

    // ---- the reader's ideas and circle ----
    /** A book's circle: its recent topics' count and the chapters' discussions ("&bid=" follows). */
    public static final String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/zytc/public/index.php?ca=Circle.RecentCount";
    /** The ideas of a chapter's paragraphs: book id, chapter id, the paragraphs' ids (comma-separated). */
    public static final String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/zytc/public/index.php?ca=Idea.NoteList&bid=%d&cid=%d&pids=%s";
    /** Another reader's idea: its id, its circle, the book id and the idea's unique key. */
    public static final String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/zytc/public/index.php?ca=Idea.Detail&id=%s&circleId=%s&bid=%s&unique=%s";
    /** The user's own idea: the book id and the idea's unique key. */
    public static final String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/zytc/public/index.php?ca=Idea.MyDetail&bid=%s&unique=%s";
    /** Likes (or unlikes) an idea's topic; posted with circleId and topicId. */
    public static final String URL_PRAISE_IDEA = URL_BASE_PHP + "/zytc/public/index.php?ca=Circle.Praise";

    // ---- the reader's fees, serialized books, update notice and links ----
    /** A serialized book's shared resource package ("&bookId=" names it). */
    public static final String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/zytc/public/index.php?ca=Epub.PubRes";
    /** A serialized book's chapter file ("&bid=", "&cid=" follow). */
    public static final String URL_SERIAL_CHAPTER = URL_BASE_PHP + "/zytc/public/index.php?ca=Chapter.Download";
    public static final String URL_DRM_TOKEN = URL_BASE_PHP + "/zytc/public/index.php?ca=Drm.Token";
    /** The chapter-pack fee of a book (the book id follows). */
    public static final String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/zytc/public/index.php?ca=ChapPack.Fee&bid=";
    /** The order page of a pack of chapters ("&bid=", "&cid=" follow). */
    public static final String URL_PACKORDER = URL_BASE_PHP + "/zytc/public/index.php?ca=Order.Pack";
    public static final String URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.GetUpdateNotify";
    public static final String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.ChangeUpdateNotify";
    /** The reward page of a book (the book id follows). */
    public static final String URL_BOOK_REWARD = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.Reward&bid=";
    /** The discussion page of a book (the book id follows). */
    public static final String URL_BOOK_BBS = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.Bbs&bid=";
    /** The report page of a book. */
    public static final String URL_BOOK_REPORT = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.Report";
    /** Where a reader's error report (a wrong text) is posted. */
    public static final String URL_FIND_ERROR = URL_BASE_PHP + "/zytc/public/index.php?ca=Book.FindError";
    /** The store's free books like this one (the book id follows). */
    public static final String URL_MORE_BOOK_FREE = URL_BASE_PHP + "/zytc/public/index.php?ca=Store.MoreFree&bid=";
    /** The store page that the reader last went to from a cloud book, empty for none. */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    /** Today's reading time of the user: posted (seconds read), asked for (the day's total). */
    public static final String URL_READ_TIME = URL_BASE_PHP + "/zytc/public/index.php?ca=Read.Time";
    /** Where the app is to be had, as a share of the app tells. */
    public static final String URL_SHARE_APP = URL_BASE_PHP + "/app/download";

    // ---- other readers' ideas (h12d) ----
    /** A chapter's idea count per paragraph: book id, chapter id (1-based). */
    public static final String URL_IDEA_COUNT = URL_BASE_PHP + "/zytc/public/index.php?ca=Idea.Count&bid=%d&cid=%d";
    /** A page of a paragraph's ideas: book id, chapter id, paragraph, page, page size, the user's own uniques to leave out. */
    public static final String URL_IDEA_LIST = URL_BASE_PHP + "/zytc/public/index.php?ca=Idea.List&bid=%d&cid=%d&pid=%d&page=%d&size=%d&uuids=%s";
}
