package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.adThird.ReYunTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** The user's actions that the screens report: each is sent to the tracking service as an "event". */
public class BEvent {

    public static void event(String key) {
        event(key, (Map<String, String>) null);
    }

    public static void event(String key, int value) {
        event(key, String.valueOf(value));
    }

    public static void event(String key, String value) {
        JSONObject event = new JSONObject();
        try {
            event.put("what", "event");
            event.put("key", key);
            event.put("val", value);
        } catch (JSONException e) {
            return;
        }
        ReYunTracker.report("event", event);
    }

    public static void event(String key, Map<String, String> args) {
        send("event", key, args);
    }

    public static void clickEvent(Map<String, String> args, boolean realtime, Object extra) {
        send("click", null, args);
    }

    public static void showEvent(Map<String, String> args, boolean realtime, Object extra) {
        send("show", null, args);
    }

    private static void send(String what, String key, Map<String, String> args) {
        JSONObject event = new JSONObject();
        try {
            event.put("what", what);
            if (key != null) {
                event.put("key", key);
            }
            if (args != null) {
                for (Map.Entry<String, String> e : args.entrySet()) {
                    event.put(e.getKey(), e.getValue());
                }
            }
        } catch (JSONException e) {
            return;
        }
        ReYunTracker.report("event", event);
    }
}
