// Stand-in for the app server's message service (part of StandInServer): each user's messages, made from
// data/message/messages.txt when the user first asks and kept in memory, newest first. "ca=Message.List" gives the
// page after lastId (size rows, with the total and unread counts), "ca=Message.Delete" deletes the ids (comma
// separated), "ca=Message.ReadAll" marks all read. Requests are signed; one without a user gets code 50000.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageService {
    static final int CODE_NEED_LOGIN = 50000;

    private final File mFile;
    private final Map<String, List<JSONObject>> mMessages = new HashMap<>();

    MessageService(File dataDir) {
        mFile = new File(dataDir, "message/messages.txt");
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return ca != null && ca.startsWith("Message.");
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> raw = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        Map<String, String> query = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? StandInServer.parseParams(
                new String(StandInServer.readBody(ex), StandardCharsets.UTF_8), true) : new HashMap<>();
        String user = query.get("usr") == null ? "" : query.get("usr");
        try {
            JSONObject reply;
            if (!AccountService.signed(raw)) {
                reply = new JSONObject().put("code", 1).put("msg", "bad sign");
            } else if (user.isEmpty()) {
                reply = new JSONObject().put("code", CODE_NEED_LOGIN).put("msg", "not logged in");
            } else {
                reply = handle(query.get("ca"), messagesOf(user), query, form);
            }
            StandInServer.sendJson(ex, reply.toString());
        } catch (JSONException e) {
            StandInServer.send(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    private synchronized JSONObject handle(String ca, List<JSONObject> messages, Map<String, String> query,
                                           Map<String, String> form) throws JSONException {
        if ("Message.List".equals(ca)) {
            int size = query.get("size") == null ? 10 : Integer.parseInt(query.get("size"));
            String lastId = query.get("lastId");
            int start = 0;
            if (lastId != null) {
                start = messages.size();
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getString("id").equals(lastId)) {
                        start = i + 1;
                        break;
                    }
                }
            }
            JSONArray list = new JSONArray();
            int unread = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (i >= start && i < start + size) {
                    list.put(messages.get(i));
                }
                unread += messages.get(i).getInt("isRead") == 0 ? 1 : 0;
            }
            JSONObject body = new JSONObject().put("list", list).put("total", messages.size()).put("unread", unread);
            return new JSONObject().put("code", 0).put("body", body);
        } else if ("Message.Delete".equals(ca)) {
            List<String> ids = Arrays.asList((form.get("ids") == null ? "" : form.get("ids")).split(","));
            messages.removeIf(m -> ids.contains(m.optString("id")));
            return new JSONObject().put("code", 0).put("msg", "");
        } else if ("Message.ReadAll".equals(ca)) {
            for (JSONObject m : messages) {
                m.put("isRead", 1);
            }
            return new JSONObject().put("code", 0).put("msg", "");
        }
        return new JSONObject().put("code", 404).put("msg", "no endpoint " + ca);
    }

    private synchronized List<JSONObject> messagesOf(String user) throws IOException, JSONException {
        List<JSONObject> messages = mMessages.get(user);
        if (messages == null) {
            messages = new ArrayList<>();
            long now = System.currentTimeMillis();
            int n = 0;
            for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("#") || f.length < 6) {
                    continue;
                }
                n++;
                messages.add(new JSONObject().put("id", "m" + n).put("style", "msg_subscribe").put("type", "subscribe")
                        .put("title", f[0]).put("subtitle", f[1]).put("tag", f[2]).put("content", f[3])
                        .put("source", f[4]).put("isRead", Integer.parseInt(f[5])).put("avatar", "")
                        .put("time", new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(now - n * 3600_000L))));
            }
            mMessages.put(user, messages);
        }
        return messages;
    }
}
