// Stand-in for the app server's first-run book selection (part of StandInServer): GET /zybk/api/bookclassify
// (signed; "categories" the chosen category ids, "1,2") answers {code:0, body:{categories, books:[...]}} with
// the books of those categories from stubs/server/data/books/classify.txt, each downloadable from
// /files/books/<file>: a serialized book's file (.zyepub) is its catalogue from the reader's data (ReaderService),
// the others come from stubs/server/data/files/books.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BookSelectService {
    static final String PATH = "/zybk/api/bookclassify";

    private final File mCatalog;
    private final StandInServer mServer;

    BookSelectService(StandInServer server, File dataDir) {
        mServer = server;
        mCatalog = new File(dataDir, "books/classify.txt");
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        JSONObject reply = new JSONObject();
        try {
            if (!AccountService.signed(params)) {
                reply.put("code", 20001).put("msg", "bad sign");
            } else {
                String categories = java.net.URLDecoder.decode(params.getOrDefault("categories", ""), StandardCharsets.UTF_8);
                List<String> chosen = Arrays.asList(categories.split(","));
                JSONArray books = new JSONArray();
                for (String line : Files.readAllLines(mCatalog.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\\|");
                    if (line.startsWith("#") || f.length < 4 || !chosen.contains(f[0])) {
                        continue;
                    }
                    books.put(new JSONObject().put("category_name", f[0]).put("bk_id", Integer.parseInt(f[1]))
                            .put("bk_type", Integer.parseInt(f[2])).put("file_name", f[3])
                            .put("bk_url", mServer.getBaseUrl() + "/files/books/" + URLEncoder.encode(f[3], StandardCharsets.UTF_8)));
                }
                reply.put("code", 0).put("body", new JSONObject().put("categories", categories).put("books", books));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        StandInServer.sendJson(ex, reply.toString());
    }

    void handleFile(HttpExchange ex, FileService files) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/books/".length());
        String catalog = null;
        for (String line : Files.readAllLines(mCatalog.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (name.endsWith(".zyepub") && !line.startsWith("#") && f.length >= 4 && f[3].equals(name)) {
                catalog = mServer.reader.catalog(Integer.parseInt(f[1]));
            }
        }
        if (catalog == null) {
            files.handle(ex);
        } else {
            StandInServer.sendJson(ex, catalog);
        }
    }
}
