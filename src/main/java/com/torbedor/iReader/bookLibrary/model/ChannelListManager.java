package com.torbedor.iReader.bookLibrary.model;

import android.os.Message;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import channeldata.ChannelJsonEncoder;

/**
 * The store's channels: "channel_my" (the tabs, in the user's order), "channel_more" and
 * "channel_activity". They are kept in the app's preferences, so the order stays across starts;
 * without saved ones they come from the server (then message 910041 tells the store). A change
 * from the channel manager is saved here and sent to the server.
 */
public class ChannelListManager {

    public static final String KEY_MY = "channel_my";
    public static final String KEY_MORE = "channel_more";
    public static final String KEY_ACTIVITY = "channel_activity";
    /**
     * Sent to the current handler once the server's lists are in.
     */
    public static final int MSG_CHANNELS_LOADED = 910041;
    static final String SP_KEY = "book_library_channels";

    /** Whether the user's own order is kept (no change by drag or move since it was read). */
    public static boolean hasPrefer = true;

    private static ChannelListManager sInstance;

    private final Map<String, List<Channel>> mChannelMap = new HashMap<>();
    private String mDataId = "";
    private int mCurrentIndex;
    private HttpChannel mHttp;

    private ChannelListManager() {
        // The three lists must exist before restore or set, which clear them in place.
        clear();
        // Without saved lists, asks the server and starts empty until it answers.
        if (!restore()) {
            loadChannels((String) null);
        }
    }

    public static synchronized ChannelListManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelListManager();
        }
        return sInstance;
    }

    public Map<String, List<Channel>> getChannelMap() {
        return mChannelMap;
    }

    public String getDataId() {
        return mDataId;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    private void clear() {
        mChannelMap.put(KEY_MY, new ArrayList<Channel>());
        mChannelMap.put(KEY_MORE, new ArrayList<Channel>());
        mChannelMap.put(KEY_ACTIVITY, new ArrayList<Channel>());
    }

    /** Forgets the channels of the user who left (another user's come from the server). */
    public void reset() {
        if (mHttp != null) {
            mHttp.cancel();
            mHttp = null;
        }
        // An empty string fails to parse, so the next restore reports nothing saved.
        SPHelper.getInstance().setString(SP_KEY, "");
        mChannelMap.get(KEY_MY).clear();
        mChannelMap.get(KEY_MORE).clear();
        mChannelMap.get(KEY_ACTIVITY).clear();
        mDataId = "";
        mCurrentIndex = 0;
    }

    /** The saved lists; false when none are saved. */
    private boolean restore() {
        try {
            // All three lists are parsed before set runs, so a failure leaves the lists empty and
            // returns false.
            JSONObject saved = new JSONObject(SPHelper.getInstance().getString(SP_KEY, ""));
            set(ChannelJsonEncoder.jsonToChannels(saved.optString("my")),
                    ChannelJsonEncoder.jsonToChannels(saved.optString("more")),
                    ChannelJsonEncoder.jsonToChannels(saved.optString("activity")));
            mDataId = saved.optString("dataId");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void set(List<Channel> my, List<Channel> more, List<Channel> activity) {
        // The lists stay the same objects: the store and the manager hold them.
        mChannelMap.get(KEY_MY).clear();
        mChannelMap.get(KEY_MY).addAll(my);
        mChannelMap.get(KEY_MORE).clear();
        mChannelMap.get(KEY_MORE).addAll(more);
        mChannelMap.get(KEY_ACTIVITY).clear();
        mChannelMap.get(KEY_ACTIVITY).addAll(activity);
    }

    /**
     * A failed save is ignored; the lists stay in memory.
     */
    private void save(String my, String more, String activity) {
        try {
            JSONObject json = new JSONObject().put("my", my).put("more", more).put("activity", activity)
                    .put("dataId", mDataId);
            SPHelper.getInstance().setString(SP_KEY, json.toString());
        } catch (Exception e) {
            // not saved
        }
    }

    /** Asks the server for the user's channels (extra: more query parameters, or null). */
    public void loadChannels(String extra) {
        // Only the newest request counts. An answer from a replaced or reset request fails the
        // check below and is dropped.
        if (mHttp != null) {
            mHttp.cancel();
        }
        final HttpChannel http = new HttpChannel();
        mHttp = http;
        http.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (http != mHttp || eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                // Cleared first, so a later reset doesn't cancel a finished request.
                mHttp = null;
                try {
                    JSONObject json = new JSONObject((String) data);
                    // A missing or non-zero code keeps the lists as they were. So does a missing
                    // "my" or "more", which throws.
                    if (json.optInt("code", -1) != 0) {
                        return;
                    }
                    JSONObject body = json.getJSONObject("body");
                    String my = body.getJSONArray("my").toString();
                    String more = body.getJSONArray("more").toString();
                    // "activity" is optional and becomes "[]".
                    String activity = body.optJSONArray("activity") == null ? "[]" : body.getJSONArray("activity").toString();
                    set(ChannelJsonEncoder.jsonToChannels(my), ChannelJsonEncoder.jsonToChannels(more),
                            ChannelJsonEncoder.jsonToChannels(activity));
                    mDataId = body.optString("dataId");
                    // Back to the first tab after a new list.
                    mCurrentIndex = 0;
                    // Saves the raw arrays, the form that restore reads back.
                    save(my, more, activity);
                    APP.getCurrHandler().sendMessage(Message.obtain(null, MSG_CHANNELS_LOADED));
                } catch (Exception e) {
                    // the lists stay as they were
                }
            }
        });
        // The usr here comes first, so addCommonParams keeps it. extra must start with "&".
        http.getUrlString(URL.appendURLParam(URL.URL_CHANNEL_LIST + "&usr=" + Account.getInstance().getUserName()
                + (extra == null ? "" : extra)));
    }

    /** Keeps the lists that the channel manager saved, and sends the user's order to the server. */
    public void syncChannelData(ChannelListBean bean) {
        set(ChannelJsonEncoder.jsonToChannels(bean.userChannelsJson), ChannelJsonEncoder.jsonToChannels(bean.moreChannelsJson),
                ChannelJsonEncoder.jsonToChannels(bean.activityChannelsJson));
        // Saved locally before posting, so the user's order survives even if the post fails.
        save(bean.userChannelsJson, bean.moreChannelsJson, bean.activityChannelsJson);
        Map<String, String> form = new HashMap<>();
        form.put("channelIds", bean.channelIdsJson == null ? new JSONArray().toString() : bean.channelIdsJson);
        form.put("timestamp", String.valueOf(bean.timestamp));
        // Nothing listens for the answer; the local lists don't wait on it.
        new HttpChannel().postUrlString(URL.appendURLParam(URL.URL_CHANNEL_SAVE + "&usr="
                + Account.getInstance().getUserName()), form);
    }
}
