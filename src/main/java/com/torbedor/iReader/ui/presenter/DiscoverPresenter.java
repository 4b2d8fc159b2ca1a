package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverData;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

/**
 * The discover tab: the rows from the server (each with its badge and target page), a tap opens
 * the row's target through the page router and puts its badge away for good (per badge version).
 */
public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment> {

    /**
     * Badge keys look like prefix + id + "_" + version. For example, id 12 at version 3 gives
     * "discover_focus_12_3".
     */
    static final String KEY_PREFIX = "discover_focus_";

    private HttpChannel mChannel;

    public DiscoverPresenter(DiscoverFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    @Override
    public void onDestroy() {
        if (mChannel != null) {
            mChannel.cancel();
            mChannel = null;
        }
        super.onDestroy();
    }

    private void load() {
        final HttpChannel channel = new HttpChannel();
        mChannel = channel;
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // onDestroy sets mChannel to null, so a late event from a cancelled or replaced
                // channel is dropped. Only the string result is handled.
                if (channel != mChannel || eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                // Cleared once answered, so onDestroy does not cancel a finished channel.
                mChannel = null;
                DiscoverData items = DiscoverData.parse((String) data);
                // A response that doesn't parse, or a view that is gone, leaves the screen as it
                // is.
                if (items != null && isViewAttached() && getView().getView() != null) {
                    getView().showItems(items);
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_DISCOVER));
    }

    /** The key under which the row's badge is remembered as seen; empty when it has no badge. */
    public String resolveKey(LineItemData data) {
        if (data.focus == null || TextUtils.isEmpty(data.focus.style)) {
            return "";
        }
        // The version is part of the key, so a new badge version shows again even after the old
        // one was tapped.
        return KEY_PREFIX + data.id + "_" + data.focus.version;
    }

    /** Whether the badge still shows: the server has it on and the user hasn't tapped it. */
    public boolean checkFocus(String key, LineItemData.Focus focus) {
        return focus.active && !SPHelper.getInstance().getBoolean(key, false);
    }

    public void onItemClick(LineItemData data) {
        String key = resolveKey(data);
        if (!TextUtils.isEmpty(key)) {
            SPHelper.getInstance().setBoolean(key, true);
            // Hides the badge on this row at once, without reloading the list.
            data.focus.active = false;
        }
        if (!TextUtils.isEmpty(data.url)) {
            PluginRely.startActivityOrFragment(getView().getActivity(), data.url, null);
        }
    }
}
