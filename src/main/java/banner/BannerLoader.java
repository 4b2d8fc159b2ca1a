/*
 * load opens one HttpChannel at a time and keeps it in mChannel until a final event comes. The
 * listener ignores progress events. A string reply is parsed into ShelfBanner items for onSuccess.
 * An error, a bad status or a reply that can't be parsed goes to onError with the event type and
 * the data as text.
 */
package banner;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import privilege.ResultCallback;

/** Loads the shelf's top banner list from the server and hands it to its callback on the main thread. */
public class BannerLoader {
    private final ResultCallback<ArrayList<IMultiData>> mCallback;
    /**
     * Non-null while a request is in flight, which makes a second load a no-op; it is cleared
     * before the callback runs, so the callback may start a new load.
     */
    private HttpChannel mChannel;

    public BannerLoader(ResultCallback<ArrayList<IMultiData>> callback) {
        mCallback = callback;
    }

    public void load() {
        if (mChannel != null) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        mChannel = channel;
        channel.setOnHttpEventListener((handle, eventType, data) -> {
            // Only string, error and bad-status events end the request; any other event leaves
            // mChannel set.
            if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                    && eventType != HttpChannel.EVENT_ERR_STATUS) {
                return;
            }
            mChannel = null;
            // A failed request and an unparsable string reply both reach onError; for a string
            // reply the data passed on is the raw reply text.
            ArrayList<IMultiData> list = eventType == HttpChannel.EVENT_STRING ? parse((String) data) : null;
            if (list == null) {
                mCallback.onError(eventType, String.valueOf(data));
            } else {
                mCallback.onSuccess(list);
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_SHELF_BANNER));
    }

    /** The banners of a reply {"code":0,"body":[{"id","name","cover","desc","tags":[...]}]}, or null. */
    static ArrayList<IMultiData> parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing code reads as -1 and fails like any non-zero code.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            JSONArray body = json.getJSONArray("body");
            ArrayList<IMultiData> list = new ArrayList<>();
            for (int i = 0; i < body.length(); i++) {
                JSONObject o = body.getJSONObject(i);
                ShelfBanner banner = new ShelfBanner();
                banner.mBookId = o.optInt("id");
                banner.mBookName = o.optString("name");
                banner.mCoverUrl = o.optString("cover");
                banner.mBookDesc = o.optString("desc");
                JSONArray tags = o.optJSONArray("tags");
                // A banner whose tags field is missing or not an array gets nothing added to its
                // tag list.
                for (int t = 0; tags != null && t < tags.length(); t++) {
                    banner.mTags.add(tags.optString(t));
                }
                list.add(banner);
            }
            return list;
        } catch (Exception e) {
            // Any failure, such as a missing body array or a non-object entry, drops the whole
            // list rather than only the bad entry.
            return null;
        }
    }
}
