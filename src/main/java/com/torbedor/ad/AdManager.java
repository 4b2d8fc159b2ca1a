package com.torbedor.ad;

import android.app.Activity;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's ad requests and events (type: 4 the read-end ad, events 0 shown and 1 clicked).
 * The ad SDK is a plug-in that shows no ads here: requests and events are tracked only.
 */
public class AdManager {
    private static final AdManager sInstance = new AdManager();

    public static AdManager getInstance() {
        return sInstance;
    }

    /**
     * Nothing is loaded. The request is logged as an ad_request event with ad_type added.
     */
    public void requestAd(Activity activity, int type, Map<String, String> params) {
        // The params are copied so ad_type is not written into the caller's map. A null map
        // throws.
        HashMap<String, String> map = new HashMap<>(params);
        map.put("ad_type", String.valueOf(type));
        BEvent.event("ad_request", map);
    }

    public void reportEvent(Activity activity, int event, Map<String, String> params) {
        // The params are copied so ad_event stays out of the caller's map.
        HashMap<String, String> map = new HashMap<>(params);
        map.put("ad_event", String.valueOf(event));
        BEvent.event("ad_event", map);
    }
}
