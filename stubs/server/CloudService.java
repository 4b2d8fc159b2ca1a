// Stand-in for the app server's cloud shelf (part of StandInServer): per user, the cloud books (bought or not),
// the bought albums and the reservations, seeded from stubs/server/data/cloud on the user's
// first request and kept in memory; it lists them, deletes from them and serves a book's file.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudService {
    private final File mDir;
    private final Map<String, Shelf> mShelves = new HashMap<>();

    public static class Shelf {
        public final List<JSONObject> books = new ArrayList<>();
        public final List<JSONObject> albums = new ArrayList<>();
        public final List<JSONObject> reserves = new ArrayList<>();
        String tip = "";
    }

    CloudService(File dir) {
        mDir = dir;
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(mDir, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\\|", -1));
                }
            }
        }
        return rows;
    }

    private static JSONObject item(String[] r, String flag) throws JSONException {
        return new JSONObject().put("id", Integer.parseInt(r[0])).put("name", r[1]).put("author", r[2])
                .put("resType", Integer.parseInt(r[3])).put(flag, Integer.parseInt(r[4])).put("time", Long.parseLong(r[5]));
    }

    /** The user's shelf, made from the data files on the user's first request. */
    public synchronized Shelf shelf(String user) throws IOException, JSONException {
        Shelf shelf = mShelves.get(user);
        if (shelf == null) {
            shelf = new Shelf();
            for (String[] r : rows("books.txt")) {
                shelf.books.add(item(r, "asset").put("serial", Integer.parseInt(r[6])));
            }
            for (String[] r : rows("albums.txt")) {
                shelf.albums.add(item(r, "asset"));
            }
            for (String[] r : rows("reserves.txt")) {
                if (r[0].equals("tip")) {
                    shelf.tip = r[1];
                } else {
                    shelf.reserves.add(item(r, "onSale"));
                }
            }
            mShelves.put(user, shelf);
        }
        return shelf;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(StandInServer.parseParams(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8), true));
        }
        String user = p.get("usr");
        if (user == null || user.isEmpty()) {
            StandInServer.sendJson(ex, "{\"code\":1,\"msg\":\"no user\"}");
            return;
        }
        try {
            Shelf shelf = shelf(user);
            Object body;
            synchronized (shelf) {
                switch (path) {
                    case "/cloud/books":
                        body = new JSONArray(shelf.books);
                        break;
                    case "/cloud/albums":
                        body = new JSONArray(shelf.albums);
                        break;
                    case "/cloud/reserves":
                        body = new JSONObject().put("tip", shelf.tip).put("list", new JSONArray(shelf.reserves));
                        break;
                    case "/cloud/delete":
                        List<JSONObject> list = "album".equals(p.get("type")) ? shelf.albums
                                : "reserve".equals(p.get("type")) ? shelf.reserves : shelf.books;
                        body = remove(list, "id", p.get("ids"));
                        break;
                    case "/cloud/download":
                        File file = new File(new File(mDir, "books"), Integer.parseInt(p.get("id")) + ".txt");
                        if (!has(shelf.books, p.get("id")) || !file.isFile()) {
                            StandInServer.send(ex, 404, "text/plain", "no book".getBytes());
                            return;
                        }
                        StandInServer.send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
                        return;
                    default:
                        StandInServer.send(ex, 404, "text/plain", ("no endpoint " + path).getBytes());
                        return;
                }
            }
            JSONObject reply = new JSONObject().put("code", body == null ? 2 : 0).put("msg", body == null ? "not found" : "");
            StandInServer.sendJson(ex, reply.put("body", body == null ? JSONObject.NULL : body).toString());
        } catch (JSONException | RuntimeException e) {
            StandInServer.sendJson(ex, "{\"code\":1,\"msg\":\"bad request\"}");
        }
    }

    private static boolean has(List<JSONObject> list, String id) {
        for (JSONObject o : list) {
            if (String.valueOf(o.opt("id")).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the entries whose key is one of the comma-separated ids; the count removed, null when none was there. */
    private static Object remove(List<JSONObject> list, String key, String ids) {
        List<String> wanted = Arrays.asList(ids == null ? new String[0] : ids.split(","));
        int n = 0;
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
            if (wanted.contains(String.valueOf(it.next().opt(key)))) {
                it.remove();
                n++;
            }
        }
        return n == 0 ? null : n;
    }
}
