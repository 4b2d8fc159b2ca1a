// Stand-in for the app server's reading endpoints (part of StandInServer), on /zytc/public/index.php:
// the online books of data/reader/books.txt, whose chapters are data/reader/<book>/<n>.txt. The first chapters of a
// book are free; the others are sold, and a user reads them once bought. Orders go to the payment stand-in, which
// answers unpaid, so no chapter is ever bought here.
// - "Chapter.Catalog" (bid): a book's catalogue (its chapters' names and sizes, how many are free) as JSON.
// - "Chapter.Download" (bid, cid, usr): the chapter's text (a serialized epub's, type 24, as an XHTML document); for
//   a sold chapter not bought, 402 and its order as JSON.
// - "Chapter.PreRead" (bid, cid): the chapter's opening paragraphs (no title), shown before it is bought.
// - "ChapPack.Fee" (bid, startIndex, usr): the price of the chapters from startIndex on that the user hasn't bought.
// - "Order.Pack" (bid, cid): the order page of a chapter (signed), whose button posts "Order.Buy" (bid, cid, usr).
// - "Drm.Token" (bid, cid, usr): a chapter's key for a user who may read it (free or bought); 20708 otherwise.
// - "Book.GetUpdateNotify" / "Book.ChangeUpdateNotify" (bookId, set, usr): a user's update notice of a book.
// - "Read.Time": POST (usr, seconds) adds a user's reading time of today; GET (usr) answers today's total.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReaderService {
    static final int CODE_NEED_BUY = 20708;
    private static final String SECRET = "standin-drm";

    private final File mDir;
    private final PaymentService mPayment;
    /** "user|book|chapter" of the chapters bought. */
    private final Set<String> mBought = new HashSet<>();
    /** "user|book" of the update notices switched on. */
    private final Set<String> mNotices = new HashSet<>();
    /** "user|day" → seconds read. */
    private final Map<String, Long> mReadSeconds = new HashMap<>();
    private int mOrders;

    ReaderService(File dataDir, PaymentService payment) {
        mDir = new File(dataDir, "reader");
        mPayment = payment;
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return ca != null && (ca.startsWith("Chapter.") || ca.startsWith("ChapPack.") || ca.startsWith("Order.")
                || ca.startsWith("Drm.") || ca.endsWith("UpdateNotify") || ca.equals("Read.Time"));
    }

    /** One book of data/reader/books.txt. */
    static class Book {
        int id;
        String name;
        String author;
        int free;
        int price;
        int chapters;
        int type;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> raw = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        Map<String, String> q = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        String ca = q.get("ca");
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) {
            q.putAll(StandInServer.parseParams(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8), true));
        } else if (!AccountService.signed(raw)) {
            StandInServer.send(ex, 403, "text/plain", "bad sign".getBytes());
            return;
        }
        String user = q.getOrDefault("usr", "");
        try {
            if ("Read.Time".equals(ca)) {
                readTime(ex, user, post ? parseInt(q.get("seconds")) : 0);
                return;
            }
            if (ca.endsWith("UpdateNotify")) {
                updateNotice(ex, user + "|" + q.get("bookId"), "Book.ChangeUpdateNotify".equals(ca) ? q.get("set") : null);
                return;
            }
            Book book = book(parseInt(q.get("bid")));
            int cid = parseInt(q.get("cid"));
            if (book == null) {
                StandInServer.send(ex, 404, "text/plain", ("no book " + q.get("bid")).getBytes());
            } else if ("Chapter.Catalog".equals(ca)) {
                StandInServer.sendJson(ex, catalog(book).toString());
            } else if ("ChapPack.Fee".equals(ca)) {
                StandInServer.sendJson(ex, packFee(book, user, parseInt(q.get("startIndex"))).toString());
            } else if (cid < 1 || cid > book.chapters) {
                StandInServer.send(ex, 404, "text/plain", ("no chapter " + cid).getBytes());
            } else if ("Chapter.Download".equals(ca)) {
                if (mayRead(book, user, cid)) {
                    String text = book.type == 24 ? xhtml(chapter(book, cid)) : chapter(book, cid);
                    StandInServer.send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
                } else {
                    StandInServer.send(ex, 402, "application/json; charset=utf-8",
                            needBuy(book, cid).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if ("Chapter.PreRead".equals(ca)) {
                StandInServer.send(ex, 200, "text/plain; charset=utf-8", preRead(book, cid).getBytes(StandardCharsets.UTF_8));
            } else if ("Drm.Token".equals(ca)) {
                StandInServer.sendJson(ex, (mayRead(book, user, cid)
                        ? new JSONObject().put("code", 0).put("body", new JSONObject().put("token", token(user, book.id, cid)))
                        : needBuy(book, cid)).toString());
            } else if ("Order.Pack".equals(ca)) {
                sendHtml(ex, orderPage(book, cid));
            } else if ("Order.Buy".equals(ca) && post) {
                sendHtml(ex, buy(book, user, cid));
            } else {
                StandInServer.send(ex, 404, "text/plain", ("no endpoint " + ca).getBytes());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Book book(int id) throws IOException {
        for (String line : Files.readAllLines(new File(mDir, "books.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 5 || parseInt(f[0]) != id) {
                continue;
            }
            Book b = new Book();
            b.id = id;
            b.name = f[1];
            b.author = f[2];
            b.type = f.length > 5 ? parseInt(f[5]) : 0;
            b.free = parseInt(f[3]);
            b.price = parseInt(f[4]);
            String[] files = new File(mDir, f[0]).list();
            b.chapters = files == null ? 0 : files.length;
            return b;
        }
        return null;
    }

    private String chapter(Book book, int cid) throws IOException {
        return new String(Files.readAllBytes(new File(mDir, book.id + "/" + cid + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    private synchronized boolean mayRead(Book book, String user, int cid) {
        return cid <= book.free || mBought.contains(user + "|" + book.id + "|" + cid);
    }

    /** The order of a chapter not bought: {code 20708, msg, body: the ReadOrder's download and charging info}. */
    private JSONObject needBuy(Book book, int cid) throws JSONException {
        JSONObject body = new JSONObject().put("bookId", book.id).put("chapterId", cid).put("feeUnit", 20)
                .put("chapterPreReadUrl", "/zytc/public/index.php?ca=Chapter.PreRead&bid=" + book.id + "&cid=" + cid)
                .put("price", book.price / 100.0).put("orderUrl", "/zytc/public/index.php?ca=Order.Pack&bid=" + book.id + "&cid=" + cid);
        return new JSONObject().put("code", CODE_NEED_BUY).put("msg", "本章为付费章节").put("body", body);
    }

    /** The catalogue of a book of data/reader (what a serialized book's file keeps), or null when there is no such book. */
    String catalog(int bookId) throws IOException {
        Book book = book(bookId);
        try {
            return book == null ? null : catalog(book).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The book's name, author, free chapters and chapters (id, name from the first line, size in characters). */
    private JSONObject catalog(Book book) throws IOException, JSONException {
        org.json.JSONArray chapters = new org.json.JSONArray();
        for (int c = 1; c <= book.chapters; c++) {
            String text = chapter(book, c);
            chapters.put(new JSONObject().put("id", c).put("name", text.split("\n", 2)[0].trim()).put("words", text.length()));
        }
        JSONObject body = new JSONObject().put("bookId", book.id).put("name", book.name).put("author", book.author)
                .put("free", book.free).put("chapters", chapters);
        return new JSONObject().put("code", 0).put("body", body);
    }

    /** A chapter as a serialized epub's document: its first line the heading, each other line a paragraph. */
    private static String xhtml(String text) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>\n");
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                String tag = i == 0 ? "h1" : "p";
                sb.append('<').append(tag).append('>').append(lines[i].trim()).append("</").append(tag).append(">\n");
            }
        }
        return sb.append("</body></html>\n").toString();
    }

    /** The chapter's first two paragraphs (its title, the first line, is the catalogue's). */
    private String preRead(Book book, int cid) throws IOException {
        List<String> lines = java.util.Arrays.asList(chapter(book, cid).split("\n"));
        return String.join("\n", lines.subList(Math.min(1, lines.size()), Math.min(3, lines.size()))) + "\n";
    }

    private synchronized JSONObject packFee(Book book, String user, int start) throws JSONException {
        int from = Math.max(start, 1);
        int unpaid = 0;
        for (int c = from; c <= book.chapters; c++) {
            if (!mayRead(book, user, c)) {
                unpaid++;
            }
        }
        JSONObject body = new JSONObject().put("startIndex", from).put("endIndex", book.chapters)
                .put("assetInfo", unpaid == 0 ? "" : "第" + from + "章起" + unpaid + "章 " + fen(unpaid * book.price));
        return new JSONObject().put("code", 0).put("body", body);
    }

    private String orderPage(Book book, int cid) {
        return page("购买章节", "<p>《" + book.name + "》第" + cid + "章</p>\n<p id=\"price\">价格 " + fen(book.price) + "</p>\n"
                + "<form method=\"post\" action=\"/zytc/public/index.php?ca=Order.Buy\">\n<input type=\"hidden\" name=\"bid\" value=\""
                + book.id + "\">\n<input type=\"hidden\" name=\"cid\" value=\"" + cid + "\">\n<button type=\"submit\">购买本章</button>\n</form>");
    }

    /** Charges the chapter's price; bought only when the payment answers paid (never, here). */
    private String buy(Book book, String user, int cid) {
        String orderId;
        synchronized (this) {
            orderId = "CH" + (++mOrders);
        }
        String status = mPayment.charge(orderId, book.price);
        if (!PaymentService.UNPAID.equals(status)) {
            synchronized (this) {
                mBought.add(user + "|" + book.id + "|" + cid);
            }
            return page("购买成功", "<p id=\"order\" data-status=\"" + status + "\">第" + cid + "章已购买</p>");
        }
        return page("订单未支付", "<p id=\"order\" data-order=\"" + orderId + "\" data-status=\"" + status + "\">订单 " + orderId
                + " 未支付，第" + cid + "章仍未解锁。</p>");
    }

    private static String token(String user, int bookId, int cid) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((SECRET + "|" + user + "|" + bookId + "|" + cid)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the user's update notice of the book is on. */
    public synchronized boolean hasNotice(String user, int bookId) {
        return mNotices.contains(user + "|" + bookId);
    }

    private synchronized void updateNotice(HttpExchange ex, String key, String set) throws IOException, JSONException {
        if ("1".equals(set)) {
            mNotices.add(key);
        } else if (set != null) {
            mNotices.remove(key);
        }
        StandInServer.sendJson(ex, new JSONObject().put("code", 0)
                .put("body", new JSONObject().put("state", mNotices.contains(key))).toString());
    }

    private synchronized void readTime(HttpExchange ex, String user, int seconds) throws IOException, JSONException {
        String key = user + "|" + LocalDate.now();
        long total = mReadSeconds.getOrDefault(key, 0L) + Math.max(0, seconds);
        mReadSeconds.put(key, total);
        StandInServer.sendJson(ex, new JSONObject().put("code", 0).put("body", new JSONObject().put("seconds", total)).toString());
    }

    private static String fen(int fen) {
        return String.format("%d.%02d元", fen / 100, fen % 100);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h3>"
                + title + "</h3>\n" + body + "\n</body></html>\n";
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        StandInServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
