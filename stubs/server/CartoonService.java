// Stand-in for the app server's comics (part of StandInServer): /cartoon/api/chapters?id= (signed) lists a comic's
// chapters from data/cartoon/<id>.json, each with its pages' addresses (images under data/files/cartoon/<id>/,
// served by FileService) and its danmu (bullet comments).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class CartoonService {
    private final File mDir;

    CartoonService(File dataDir) {
        mDir = new File(dataDir, "cartoon");
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        String id = p.getOrDefault("id", "");
        File file = new File(mDir, id + ".json");
        try {
            JSONObject reply = new JSONObject();
            if (!AccountService.signed(p)) {
                reply.put("code", 40001).put("msg", "bad sign");
            } else if (!id.matches("\\d+") || !file.isFile()) {
                reply.put("code", 40004).put("msg", "没有这部漫画");
            } else {
                JSONObject comic = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONArray chapters = comic.getJSONArray("chapters");
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject c = chapters.getJSONObject(i);
                    JSONArray pages = new JSONArray();
                    for (int n = 1; n <= c.getInt("pages"); n++) {
                        pages.put("/files/cartoon/" + id + "/" + c.getInt("id") + "-" + n + ".png");
                    }
                    c.put("pages", pages);
                }
                reply.put("code", 0).put("msg", "OK").put("body", comic);
            }
            StandInServer.sendJson(ex, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
