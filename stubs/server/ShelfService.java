// Stand-in for the app server's shelf endpoints (part of StandInServer), all signed GETs on /zytc/public/index.php:
// "ca=Shelf.Banner" the shelf's top banner from data/shelf/banners.txt; "ca=User.Gift" a user's gift of the day
// from data/shelf/gifts.txt, given once a day to each user; "ca=Book.ChapterUpdate" the chapter counts of the asked
// books ("bids") from data/shelf/books.txt, which tests may raise with addChapters.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShelfService {
    private final File mDir;
    /** Chapters added to a book since the data file (a book's update). */
    private final Map<Integer, Integer> mAddedChapters = new HashMap<>();
    /** The day each user last got a gift. */
    private final Map<String, LocalDate> mGiftDays = new HashMap<>();

    ShelfService(File dataDir) {
        mDir = new File(dataDir, "shelf");
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return "Shelf.Banner".equals(ca) || "User.Gift".equals(ca) || "Book.ChapterUpdate".equals(ca);
    }

    /** The book gets n new chapters. */
    public synchronized void addChapters(int bookId, int n) {
        mAddedChapters.merge(bookId, n, Integer::sum);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> raw = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        Map<String, String> query = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        JSONObject reply = new JSONObject();
        try {
            if (!AccountService.signed(raw)) {
                reply.put("code", 403).put("msg", "bad sign");
            } else if ("Shelf.Banner".equals(query.get("ca"))) {
                reply.put("code", 0).put("body", banners());
            } else if ("User.Gift".equals(query.get("ca"))) {
                reply.put("code", 0).put("body", gift(query.get("usr")));
            } else {
                reply.put("code", 0).put("body", chapters(query.get("bids")));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        StandInServer.sendJson(ex, reply.toString());
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(mDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    private JSONArray banners() throws IOException, org.json.JSONException {
        JSONArray list = new JSONArray();
        for (String[] row : read("banners.txt")) {
            JSONArray tags = new JSONArray();
            for (String tag : row[3].split(",")) {
                if (!tag.isEmpty()) {
                    tags.put(tag);
                }
            }
            list.put(new JSONObject().put("id", Integer.parseInt(row[0])).put("name", row[1]).put("desc", row[2])
                    .put("cover", "").put("tags", tags));
        }
        return list;
    }

    /** The day's gift (the gifts take turns by day), once a day a user; an empty body after that. */
    private synchronized JSONObject gift(String user) throws IOException, org.json.JSONException {
        LocalDate today = LocalDate.now();
        if (user == null || user.isEmpty() || today.equals(mGiftDays.get(user))) {
            return new JSONObject();
        }
        List<String[]> gifts = read("gifts.txt");
        String[] g = gifts.get(today.getDayOfYear() % gifts.size());
        mGiftDays.put(user, today);
        return new JSONObject().put("id", g[0]).put("title", g[1]).put("desc", g[2]).put("image", "");
    }

    private synchronized JSONObject chapters(String bids) throws IOException, org.json.JSONException {
        Map<String, Integer> counts = new HashMap<>();
        for (String[] row : read("books.txt")) {
            counts.put(row[0], Integer.parseInt(row[2]));
        }
        JSONObject body = new JSONObject();
        for (String id : (bids == null ? "" : bids).split(",")) {
            Integer count = counts.get(id);
            if (count != null) {
                body.put(id, count + mAddedChapters.getOrDefault(Integer.parseInt(id), 0));
            }
        }
        return body;
    }
}
