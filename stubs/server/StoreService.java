// Stand-in for the app server's store pages (part of StandInServer): the discover tab's rows
// ("ca=Discover.Index", from data/discover/items.json), the store's channel list ("ca=Channel.List", from
// data/store/channels.txt, or the order that a user saved with "ca=Channel.Save", kept in memory), each
// channel's web page ("ca=Store.Channel&id=", data/store/channel_<id>.html) and the category page
// ("ca=Store.Category", data/store/category.html).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreService {
    static final String PAGE = "/zytc/public/index.php";

    private final StandInServer mServer;
    private final File mDir;
    /** Each user's saved "my channels" ids, in order. */
    private final Map<String, List<String>> mSaved = new HashMap<>();

    StoreService(StandInServer server, File dataDir) {
        mServer = server;
        mDir = dataDir;
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return ca != null && (ca.startsWith("Discover.") || ca.startsWith("Store.") || ca.startsWith("Channel."));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        String ca = query.get("ca");
        try {
            if ("Store.Category".equals(ca)) {
                sendPage(ex, new File(mDir, "store/category.html"));
            } else if ("Store.Channel".equals(ca)) {
                String id = query.get("id") == null ? "" : query.get("id");
                sendPage(ex, id.matches("[a-z0-9_]+") ? new File(mDir, "store/channel_" + id + ".html") : null);
            } else if (!AccountService.signed(StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false))) {
                StandInServer.sendJson(ex, "{\"code\":1,\"msg\":\"bad sign\"}");
            } else if ("Discover.Index".equals(ca)) {
                StandInServer.sendJson(ex, discover().toString());
            } else if ("Channel.List".equals(ca)) {
                StandInServer.sendJson(ex, channels(query.get("usr")).toString());
            } else if ("Channel.Save".equals(ca) && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = StandInServer.parseParams(
                        new String(StandInServer.readBody(ex), StandardCharsets.UTF_8), true);
                JSONArray ids = new JSONArray(form.get("channelIds"));
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getString(i));
                }
                synchronized (this) {
                    mSaved.put(query.get("usr") == null ? "" : query.get("usr"), list);
                }
                StandInServer.sendJson(ex, "{\"code\":0,\"msg\":\"\"}");
            } else {
                StandInServer.send(ex, 404, "text/plain", ("no endpoint " + ca).getBytes());
            }
        } catch (org.json.JSONException e) {
            StandInServer.send(ex, 400, "text/plain", e.toString().getBytes());
        }
    }

    private String absolute(String url) {
        return url.startsWith("/") ? mServer.getBaseUrl() + url : url;
    }

    private JSONObject discover() throws IOException, org.json.JSONException {
        JSONArray items = new JSONArray(new String(Files.readAllBytes(new File(mDir, "discover/items.json").toPath()),
                StandardCharsets.UTF_8));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("icon", absolute(item.optString("icon")));
            item.put("url", absolute(item.optString("url")));
        }
        JSONObject body = new JSONObject();
        body.put("items", items);
        return new JSONObject().put("code", 0).put("body", body);
    }

    /** The channel list: "my" in the user's saved order (the rest go to "more"), else as the data file has them. */
    private synchronized JSONObject channels(String user) throws IOException, org.json.JSONException {
        Map<String, JSONObject> all = new LinkedHashMap<>();
        Map<String, String> groups = new HashMap<>();
        for (String line : Files.readAllLines(new File(mDir, "store/channels.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            JSONObject c = new JSONObject();
            c.put("id", f[0]);
            c.put("name", f[1]);
            c.put("editable", !"0".equals(f[2]));
            c.put("url", mServer.getBaseUrl() + PAGE + "?ca=Store.Channel&id=" + f[0]);
            all.put(f[0], c);
            groups.put(f[0], f[3]);
        }
        JSONArray my = new JSONArray();
        JSONArray more = new JSONArray();
        JSONArray activity = new JSONArray();
        List<String> saved = mSaved.get(user == null ? "" : user);
        if (saved != null) {
            for (String id : saved) {
                if (all.containsKey(id)) {
                    my.put(all.get(id));
                }
            }
        }
        for (Map.Entry<String, JSONObject> e : all.entrySet()) {
            String group = groups.get(e.getKey());
            if ("activity".equals(group)) {
                activity.put(e.getValue());
            }
            if (saved == null && "my".equals(group)) {
                my.put(e.getValue());
            } else if (saved != null ? !saved.contains(e.getKey()) : !"my".equals(group)) {
                more.put(e.getValue());
            }
        }
        JSONObject body = new JSONObject();
        body.put("dataId", saved == null ? "default" : "saved" + saved.hashCode());
        body.put("my", my);
        body.put("more", more);
        body.put("activity", activity);
        return new JSONObject().put("code", 0).put("body", body);
    }

    private static void sendPage(HttpExchange ex, File file) throws IOException {
        if (file == null || !file.isFile()) {
            StandInServer.send(ex, 404, "text/plain", "no page".getBytes());
            return;
        }
        StandInServer.send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
