// Stand-in for the tracking SDK's receiver (part of StandInServer): it keeps the events that util/RequestSender
// sends by GET, POST and batch, and answers {"status":0}, or a non-zero status with a message.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingReceiver {
    /** One received event: the path it came to and its fields. */
    public static class Event {
        public final String path;
        public final JSONObject fields;

        Event(String path, JSONObject fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final List<Event> mEvents = new ArrayList<>();

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(mEvents);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/tracking/".length());
        List<JSONObject> received = new ArrayList<>();
        String error = null;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, String> e : StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).entrySet()) {
                    fields.put(e.getKey(), e.getValue());
                }
                received.add(fields);
            } else {
                JSONObject json = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
                JSONArray data = json.optJSONArray("data");
                if (data == null) {
                    received.add(json);
                } else {
                    for (int i = 0; i < data.length(); i++) {
                        received.add(data.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            error = "bad payload: " + e.getMessage();
        }
        if (error == null && received.isEmpty()) {
            error = "no events";
        }
        if (error != null) {
            StandInServer.sendJson(ex, "{\"status\":1,\"message\":" + JSONObject.quote(error) + "}");
            return;
        }
        synchronized (this) {
            for (JSONObject fields : received) {
                mEvents.add(new Event(path, fields));
            }
        }
        StandInServer.sendJson(ex, "{\"status\":0,\"count\":" + received.size() + "}");
    }
}
