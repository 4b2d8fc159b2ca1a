// Stand-in for the app server's book lists (part of StandInServer), under /booklist/api/: a list's detail and
// its books page by page, likes, favourites, comments, the owner's edits of the name and description (refused
// with codes 31213-31216 when they hold a word of data/booklist/filter.txt), the public and add-by-others
// settings, and adding a book (300 at most). The lists and the books that can be added or searched come from
// data/booklist/lists.json and data/booklist/books.txt; all changes live in memory. Also the editor's
// image-insert permission, /editor/api/topic/auth (signed), from data/editor/auth.properties.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BookListService {
    public static final int PAGE_SIZE = 10;
    public static final int MAX_BOOKS = 300;
    static final int CODE_LIKED = 31201;
    static final int CODE_FAVORITE = 31202;
    static final int CODE_NAME_FILTERED = 31213;
    static final int CODE_DESC_FILTERED = 31214;
    static final int CODE_BOTH_FILTERED = 31215;
    static final int CODE_ONLY_DESC_FILTERED = 31216;
    static final int CODE_NOT_OWNER = 31220;
    static final int CODE_FULL = 31221;
    static final int CODE_NO_LIST = 31222;

    /** A book of the catalogue. */
    static class Book {
        int id;
        String name;
        String author;
        String description;
    }

    static class BookList {
        String id;
        String name;
        String description;
        String owner;
        String nick;
        String tags;
        String isPublic;
        String canAdd;
        int type;
        String created;
        String updated;
        final List<Integer> books = new ArrayList<>();
        final List<Integer> additions = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
        final Set<String> favorites = new HashSet<>();
        final List<String[]> comments = new ArrayList<>();
        final Map<Integer, String> bookNotes = new LinkedHashMap<>();
    }

    private final Map<Integer, Book> mBooks = new LinkedHashMap<>();
    private final Map<String, BookList> mLists = new LinkedHashMap<>();
    private final List<String> mFilter = new ArrayList<>();
    private final Properties mAuth = new Properties();

    BookListService(File dataDir) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "booklist/books.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length == 4) {
                Book b = new Book();
                b.id = Integer.parseInt(f[0]);
                b.name = f[1];
                b.author = f[2];
                b.description = f[3];
                mBooks.put(b.id, b);
            }
        }
        for (String line : Files.readAllLines(new File(dataDir, "booklist/filter.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                mFilter.add(line.trim());
            }
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dataDir, "editor/auth.properties")),
                StandardCharsets.UTF_8)) {
            mAuth.load(in);
        }
        try {
            JSONArray lists = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "booklist/lists.json").toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < lists.length(); i++) {
                JSONObject o = lists.getJSONObject(i);
                BookList l = new BookList();
                l.id = o.getString("id");
                l.name = o.getString("name");
                l.description = o.getString("description");
                l.owner = o.getString("owner");
                l.nick = o.getString("nick");
                l.tags = o.getString("tags");
                l.isPublic = o.getString("is_public");
                l.canAdd = o.getString("can_add");
                l.type = o.getInt("type");
                l.created = o.getString("create_time");
                l.updated = l.created;
                range(l.books, o.getString("books"));
                range(l.additions, o.getString("addition_books"));
                mLists.put(l.id, l);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** "a-b" or "a,b,c": the book ids. */
    private static void range(List<Integer> into, String spec) {
        for (String part : spec.split(",")) {
            if (part.contains("-")) {
                String[] ab = part.split("-");
                for (int i = Integer.parseInt(ab[0]); i <= Integer.parseInt(ab[1]); i++) {
                    into.add(i);
                }
            } else if (!part.isEmpty()) {
                into.add(Integer.parseInt(part));
            }
        }
    }

    /** Makes userName the owner of the list (a test's own call: the lists' owners are the data file's). */
    public synchronized void setOwner(String listId, String userName) {
        mLists.get(listId).owner = userName;
    }

    /** Grants or refuses the editor's image insertion (a test's own call), with the refusal's message. */
    public synchronized void setImageAuth(boolean allowed, String toast) {
        mAuth.setProperty("caUpImg", String.valueOf(allowed));
        mAuth.setProperty("upImgToast", toast == null ? "" : toast);
    }

    public synchronized int bookCount(String listId) {
        return mLists.get(listId).books.size();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.requestParams(ex);
        JSONObject reply;
        try {
            reply = answer(path.substring(path.lastIndexOf("/api/") + 5), p);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (reply == null) {
            StandInServer.send(ex, 404, "text/plain", ("no endpoint " + path).getBytes());
        } else {
            StandInServer.sendJson(ex, reply.toString());
        }
    }

    private synchronized JSONObject answer(String action, Map<String, String> p) throws JSONException {
        if (!AccountService.signed(p)) {
            return result(40001, "bad sign", null);
        }
        if (action.equals("topic/auth")) {
            JSONObject body = new JSONObject();
            body.put("caUpImg", Boolean.parseBoolean(mAuth.getProperty("caUpImg", "false")));
            body.put("upImgToast", mAuth.getProperty("upImgToast", ""));
            return result(0, "OK", body);
        }
        if (action.equals("search")) {
            JSONArray found = new JSONArray();
            String key = p.getOrDefault("keyword", "");
            for (Book b : mBooks.values()) {
                if (b.name.contains(key) || b.author.contains(key)) {
                    found.put(book(b, null));
                }
            }
            return new JSONObject().put("code", 0).put("msg", "OK").put("body", found);
        }
        BookList l = mLists.get(p.getOrDefault("id", ""));
        if (l == null) {
            return result(CODE_NO_LIST, "书单不存在", null);
        }
        String user = p.getOrDefault("usr", "");
        switch (action) {
            case "detail":
                return result(0, "OK", detail(l, user));
            case "books": {
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                JSONArray books = new JSONArray();
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(l.books.size(), page * PAGE_SIZE); i++) {
                    books.put(book(mBooks.get(l.books.get(i)), l));
                }
                return new JSONObject().put("code", 0).put("msg", "OK").put("body", books);
            }
            case "like":
                if (!l.likes.add(user)) {
                    return result(CODE_LIKED, "已经赞过了", null);
                }
                return result(0, "OK", null);
            case "favorite/add":
                if (!l.favorites.add(user)) {
                    return result(CODE_FAVORITE, "已经收藏过了", null);
                }
                return result(0, "OK", null);
            case "favorite/remove":
                if (!l.favorites.remove(user)) {
                    return result(CODE_FAVORITE, "还没有收藏", null);
                }
                return result(0, "OK", null);
            case "comments": {
                JSONArray list = new JSONArray();
                for (String[] c : l.comments) {
                    list.put(new JSONObject().put("nick_name", c[0]).put("content", c[1]));
                }
                return result(0, "OK", new JSONObject().put("total", l.comments.size()).put("comments", list));
            }
            case "comment":
                l.comments.add(0, new String[]{user, p.getOrDefault("content", "")});
                return result(0, "OK", new JSONObject().put("total", l.comments.size()));
            case "add": {
                // The owner adds to the list's books; other readers add to its additions, where the owner allows it.
                int bookId = Integer.parseInt(p.getOrDefault("book_id", "0"));
                List<Integer> into = user.equals(l.owner) ? l.books : l.additions;
                if (!mBooks.containsKey(bookId)) {
                    return result(40002, "没有这本书", null);
                } else if (into == l.additions && !"yes".equals(l.canAdd)) {
                    return result(CODE_NOT_OWNER, "这个书单不接受补充", null);
                } else if (l.books.contains(bookId) || l.additions.contains(bookId)) {
                    return result(CODE_FULL, "书单里已经有这本书了", null);
                } else if (into.size() >= MAX_BOOKS) {
                    return result(CODE_FULL, "书单最多添加" + MAX_BOOKS + "本书", null);
                }
                into.add(0, bookId);
                return result(0, "OK", null);
            }
            case "additions": {
                JSONArray books = new JSONArray();
                for (int id : l.additions) {
                    books.put(book(mBooks.get(id), null));
                }
                return new JSONObject().put("code", 0).put("msg", "OK").put("body", books);
            }
            default:
                break;
        }
        if (!user.equals(l.owner)) {
            return result(CODE_NOT_OWNER, "只有书单的主人可以修改", null);
        }
        switch (action) {
            case "update": {
                String name = p.get("name");
                String desc = p.get("description");
                boolean badName = name != null && filtered(name);
                boolean badDesc = desc != null && filtered(desc);
                if (badName && badDesc) {
                    return result(CODE_BOTH_FILTERED, "书单名称和描述包含不允许的词", null);
                } else if (badName) {
                    return result(CODE_NAME_FILTERED, "书单名称包含不允许的词", null);
                } else if (badDesc) {
                    return result(name == null ? CODE_ONLY_DESC_FILTERED : CODE_DESC_FILTERED, "书单描述包含不允许的词", null);
                }
                if (name != null) {
                    if (name.trim().isEmpty() || name.codePointCount(0, name.length()) > 15) {
                        return result(40002, "书单名称应为1到15个字", null);
                    }
                    l.name = name;
                }
                if (desc != null) {
                    l.description = desc;
                }
                if (p.containsKey("book_notes")) {
                    JSONObject notes = new JSONObject(p.get("book_notes"));
                    for (java.util.Iterator<String> it = notes.keys(); it.hasNext(); ) {
                        String id = it.next();
                        l.bookNotes.put(Integer.parseInt(id), notes.getString(id));
                    }
                }
                return result(0, "OK", null);
            }
            case "settings":
                if (p.containsKey("is_public")) {
                    l.isPublic = p.get("is_public");
                }
                if (p.containsKey("can_add")) {
                    l.canAdd = p.get("can_add");
                }
                return result(0, "", null);
            default:
                return null;
        }
    }

    private boolean filtered(String text) {
        for (String word : mFilter) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject detail(BookList l, String user) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", l.id);
        o.put("name", l.name);
        o.put("description", l.description);
        o.put("user_name", l.owner);
        o.put("user_nick", l.nick);
        o.put("user_level", "3");
        o.put("avatar", "");
        o.put("tags", l.tags);
        o.put("type", l.type);
        o.put("status", "");
        o.put("is_public", l.isPublic);
        o.put("can_add", l.canAdd);
        o.put("create_time", l.created);
        o.put("update_time", l.updated);
        o.put("comment_num", l.comments.size());
        o.put("fav_num", l.favorites.size());
        o.put("like", l.likes.size());
        o.put("likable", String.valueOf(!l.likes.contains(user)));
        o.put("favorite_able", String.valueOf(!l.favorites.contains(user)));
        o.put("count", l.books.size());
        o.put("total", l.books.size());
        JSONArray books = new JSONArray();
        for (int i = 0; i < Math.min(PAGE_SIZE, l.books.size()); i++) {
            books.put(book(mBooks.get(l.books.get(i)), l));
        }
        o.put("books", books);
        JSONArray additions = new JSONArray();
        for (int i = 0; i < Math.min(3, l.additions.size()); i++) {
            Book b = mBooks.get(l.additions.get(i));
            additions.put(book(b, null).put("cmnt_id", i + 1).put("nick_name", "读者" + (i + 1)).put("book_id", b.id)
                    .put("like_num", 0));
        }
        o.put("addition_books", new JSONObject().put("total", l.additions.size()).put("addition_books", additions));
        return o;
    }

    private JSONObject book(Book b, BookList in) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", b.id);
        o.put("name", b.name);
        o.put("author", b.author);
        String note = in == null ? null : in.bookNotes.get(b.id);
        o.put("description", note == null ? b.description : note);
        o.put("cover", "");
        o.put("book_type", 0);
        o.put("like", 0);
        o.put("likable", "true");
        o.put("readable", "yes");
        o.put("can_add_bookshelf", "yes");
        o.put("is_removed", "no");
        o.put("is_isbn", "no");
        o.put("copyright", "");
        o.put("fee_unit", 0);
        return o;
    }

    private static JSONObject result(int code, String msg, JSONObject body) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        if (body != null) {
            json.put("body", body);
        }
        return json;
    }
}
