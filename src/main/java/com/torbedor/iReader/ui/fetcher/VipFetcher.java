/*
 * Requests a book chapter's membership status over HTTP and reports it on the main thread through
 * the callback. fetch builds the request. The network event is parsed on the listener's thread,
 * and then the result or a failure is posted to the main looper. parse reads the body object and
 * an optional nested svip object, each through read.
 */
package com.torbedor.iReader.ui.fetcher;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * Asks the server whether a chapter can be read with a membership (the ad-free/VIP order page's
 * service); an answer it can't read counts as a failure.
 */
public class VipFetcher {

    public interface VipFetcherCallback {
        void onSuccess(VipBean vip);

        void onFail();
    }

    private final VipFetcherCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public VipFetcher(VipFetcherCallback callback) {
        mCallback = callback;
    }

    /** chapterIndex: the chapter's 0-based index, as text. */
    public void fetch(String bookId, String chapterIndex) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Any event other than EVENT_STRING, or a string that parse rejects, gives null
                // and so leads to onFail.
                final VipBean bean = eventType == HttpChannel.EVENT_STRING ? parse((String) data) : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bean != null) {
                            mCallback.onSuccess(bean);
                        } else {
                            mCallback.onFail();
                        }
                    }
                });
            }
        });
        // cid is one-based, so chapterIndex "4" is sent as cid=5. chapterIndex must be a decimal
        // integer, or parseInt throws here.
        channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.BookVip&bid=" + bookId
                + "&cid=" + (Integer.parseInt(chapterIndex) + 1)));
    }

    static VipBean parse(String json) {
        try {
            // A missing or non-object body throws, and the catch turns that into null. Missing
            // fields inside read default to 0 and false through the opt getters.
            JSONObject body = new JSONObject(json).getJSONObject("body");
            VipBean bean = read(body);
            JSONObject svip = body.optJSONObject("svip");
            bean.svip = svip == null ? null : read(svip);
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    private static VipBean read(JSONObject o) {
        VipBean bean = new VipBean();
        bean.vBuy = o.optInt("vBuy");
        bean.isVipUser = o.optBoolean("isVipUser");
        bean.isVipBook = o.optBoolean("isVipBook");
        return bean;
    }
}
