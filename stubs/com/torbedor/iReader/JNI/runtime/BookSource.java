// Part of the stand-in for the native layout engine (see LayoutCore): reads a book file into its
// chapters. A UTF-8 (or, failing that, GB18030) .txt is split at heading lines (第N章, 第N回,
// Chapter N, ...); an .epub is a zip whose package lists the spine's documents in reading order:
// each document's text, tags stripped, is a chapter, titled from the table of contents (NCX or the
// EPUB 3 nav document); each of its images (img, or an SVG image) is a paragraph of one IMAGE
// character, with the image's file in the book and its alt text in the chapter's images. A
// serialized epub's .zyepub is its catalogue (JSON); its chapters come later (LayoutCore).
package com.torbedor.iReader.JNI.runtime;

import android.graphics.BitmapFactory;

import com.torbedor.iReader.JNI.engine.ZLError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class BookSource {

    static class Chapter {
        String title;
        int level;
        /** Paragraphs joined by '\n', each without leading or trailing blanks. */
        String text;
        /** The chapter's images, in the order of their IMAGE characters in text. */
        final List<Image> images = new ArrayList<>();

        Chapter(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** An image of a chapter: its file in the book, its alt text, and its size in pixels once measured. */
    static class Image {
        String path;
        String alt;
        int width = -1;
        int height;
    }

    /** The character that stands for an image in a chapter's text, as a paragraph of its own. */
    static final char IMAGE = '\ufffc';

    String path;
    String name = "";
    String author = "";
    boolean trial;
    /** A serialized epub: the file is its catalogue, the chapters are added as their files come (LayoutCore). */
    boolean serialized;
    /** A serialized epub's chapters in its catalogue. */
    int catalogChapters;
    final List<Chapter> chapters = new ArrayList<>();

    private static final Pattern HEADING = Pattern.compile(
            "^(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷集部篇].{0,30}|(Chapter|CHAPTER)\\s+[0-9IVXLC]+\\b.{0,40}|序章|序言|楔子|尾声|后记|番外.{0,20})$");

    static BookSource open(String path, ZLError error) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            error.code = ZLError.FILE_NOT_FOUND;
            error.msg = "no file " + path;
            return null;
        }
        BookSource book = new BookSource();
        book.path = path;
        String lower = path.toLowerCase();
        try {
            if (lower.endsWith(".epub")) {
                book.readEpub(file);
            } else if (lower.endsWith(".txt")) {
                book.readTxt(file);
            } else if (lower.endsWith(".zyepub")) {
                org.json.JSONObject body;
                try (InputStream in = new FileInputStream(file)) {
                    body = new org.json.JSONObject(readAll(in)).getJSONObject("body");
                }
                book.name = body.optString("name");
                book.author = body.optString("author");
                book.serialized = true;
                book.catalogChapters = body.optJSONArray("chapters") == null ? 0 : body.optJSONArray("chapters").length();
            } else {
                error.code = ZLError.UNSUPPORTED;
                error.msg = "unsupported " + path;
                return null;
            }
        } catch (IOException | RuntimeException | org.json.JSONException e) {
            error.code = ZLError.BAD_FORMAT;
            error.msg = String.valueOf(e);
            return null;
        }
        if (book.chapters.isEmpty() && !book.serialized) {
            error.code = ZLError.EMPTY_BOOK;
            error.msg = "no text in " + path;
            return null;
        }
        if (book.name.isEmpty()) {
            String n = file.getName();
            int dot = n.lastIndexOf('.');
            book.name = dot > 0 ? n.substring(0, dot) : n;
        }
        return book;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        byte[] b = out.toByteArray();
        int start = b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf ? 3 : 0;
        String text = new String(b, start, b.length - start, StandardCharsets.UTF_8);
        if (start == 0 && text.indexOf('\ufffd') >= 0 && Charset.isSupported("GB18030")) {
            // not UTF-8: the other encoding of Chinese text files
            String gb = new String(b, Charset.forName("GB18030"));
            if (gb.indexOf('\ufffd') < 0) {
                return gb;
            }
        }
        return text;
    }

    /** A chapter's text from a plain text: lines trimmed, blank lines dropped. */
    static String paragraphs(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r\n|\r|\n")) {
            String t = trim(line);
            if (!t.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    private static String trim(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && (Character.isWhitespace(s.charAt(a)) || s.charAt(a) == '\u3000' || s.charAt(a) == '\u00a0')) {
            a++;
        }
        while (b > a && (Character.isWhitespace(s.charAt(b - 1)) || s.charAt(b - 1) == '\u3000' || s.charAt(b - 1) == '\u00a0')) {
            b--;
        }
        return s.substring(a, b);
    }

    private void readTxt(File file) throws IOException {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            text = readAll(in);
        }
        String title = null;
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\r\n|\r|\n")) {
            String t = trim(line);
            if (HEADING.matcher(t).matches()) {
                addTxtChapter(title, body);
                title = t;
                body.setLength(0);
            } else {
                body.append(t).append('\n');
            }
        }
        addTxtChapter(title, body);
    }

    private void addTxtChapter(String title, StringBuilder body) {
        String text = paragraphs(body.toString());
        if (title == null) {
            // the text before the first heading: kept as a chapter only when it holds text
            if (!text.isEmpty()) {
                chapters.add(new Chapter("", text));
            }
            return;
        }
        chapters.add(new Chapter(title, text.isEmpty() ? title : title + "\n" + text));
    }

    private void readEpub(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            String container = entry(zip, "META-INF/container.xml");
            String opfPath = attr(first(container, "rootfile"), "full-path");
            if (opfPath == null) {
                throw new IOException("no rootfile");
            }
            String opf = entry(zip, opfPath);
            String base = dir(opfPath);
            name = unescape(strip(tagText(opf, "dc:title")));
            author = unescape(strip(tagText(opf, "dc:creator")));
            for (String meta : all(opf, "meta")) {
                String content = attr(meta, "content");
                trial |= "trial".equals(attr(meta, "name")) && ("true".equals(content) || "1".equals(content));
            }
            Map<String, String> hrefs = new HashMap<>();
            String ncx = null;
            String nav = null;
            for (String item : all(opf, "item")) {
                String id = attr(item, "id");
                String href = attr(item, "href");
                if (id == null || href == null) {
                    continue;
                }
                href = resolve(base, href);
                hrefs.put(id, href);
                String props = attr(item, "properties");
                if (props != null && props.contains("nav")) {
                    nav = href;
                }
                if ("application/x-dtbncx+xml".equals(attr(item, "media-type"))) {
                    ncx = href;
                }
            }
            String tocId = attr(first(opf, "spine"), "toc");
            if (tocId != null && hrefs.containsKey(tocId)) {
                ncx = hrefs.get(tocId);
            }
            Map<String, String> titles = new HashMap<>();
            Map<String, Integer> levels = new HashMap<>();
            if (ncx != null && zip.getEntry(ncx) != null) {
                readNcx(entry(zip, ncx), dir(ncx), titles, levels);
            } else if (nav != null && zip.getEntry(nav) != null) {
                readNav(entry(zip, nav), dir(nav), titles, levels);
            }
            for (String ref : all(opf, "itemref")) {
                String href = hrefs.get(attr(ref, "idref"));
                if (href == null || zip.getEntry(href) == null || "no".equals(attr(ref, "linear"))) {
                    continue;
                }
                List<Image> images = new ArrayList<>();
                String text = htmlToText(entry(zip, href), dir(href), images);
                String title = titles.get(href);
                if (text.isEmpty() && title == null) {
                    continue;
                }
                if (title == null) {
                    String first = text.indexOf('\n') > 0 ? text.substring(0, text.indexOf('\n')) : text;
                    title = first.length() <= 30 && first.indexOf(IMAGE) < 0 ? first : "";
                }
                Chapter c = new Chapter(title, text.isEmpty() ? title : text);
                c.images.addAll(images);
                Integer level = levels.get(href);
                c.level = level == null ? 0 : level;
                chapters.add(c);
            }
        }
    }

    private static void readNcx(String ncx, String base, Map<String, String> titles, Map<String, Integer> levels) {
        // navPoints nest; the depth of each is counted from the open and close tags before it
        Matcher m = Pattern.compile("<navPoint\\b|</navPoint>|<text>([\\s\\S]*?)</text>|<content\\b[^>]*>").matcher(ncx);
        int depth = 0;
        String label = null;
        while (m.find()) {
            String t = m.group();
            if (t.startsWith("<navPoint")) {
                depth++;
            } else if (t.startsWith("</navPoint")) {
                depth--;
            } else if (t.startsWith("<text")) {
                label = unescape(strip(m.group(1))).trim();
            } else if (label != null) {
                String src = attr(t, "src");
                if (src != null) {
                    putTitle(titles, levels, resolve(base, src), label, Math.max(0, depth - 1));
                }
                label = null;
            }
        }
    }

    private static void readNav(String nav, String base, Map<String, String> titles, Map<String, Integer> levels) {
        Matcher m = Pattern.compile("<ol\\b[^>]*>|</ol>|<a\\b[^>]*>([\\s\\S]*?)</a>").matcher(nav);
        int depth = 0;
        while (m.find()) {
            String t = m.group();
            if (t.startsWith("<ol")) {
                depth++;
            } else if (t.startsWith("</ol")) {
                depth--;
            } else {
                String href = attr(t, "href");
                if (href != null) {
                    putTitle(titles, levels, resolve(base, href), unescape(strip(m.group(1))).trim(), Math.max(0, depth - 1));
                }
            }
        }
    }

    private static void putTitle(Map<String, String> titles, Map<String, Integer> levels, String src, String label, int level) {
        int hash = src.indexOf('#');
        String doc = hash >= 0 ? src.substring(0, hash) : src;
        if (!titles.containsKey(doc) && !label.isEmpty()) {
            titles.put(doc, label);
            levels.put(doc, level);
        }
    }

    private static final Pattern BLOCK = Pattern.compile(
            "(?i)<(br|/?p|/?div|/?h[1-6]|/?li|/?tr|/?blockquote|/?section|/?article|/?pre|hr)\\b[^>]*>");

    private static final Pattern IMG = Pattern.compile("(?i)<(?:\\w+:)?(img|image)\\b[^>]*>");

    static String htmlToText(String html) {
        return htmlToText(html, "", null);
    }

    /** The document's text; with images, each image (src resolved against base) is kept as an IMAGE paragraph. */
    static String htmlToText(String html, String base, List<Image> images) {
        String s = html.replaceAll("(?is)<head\\b.*?</head>|<script\\b.*?</script>|<style\\b.*?</style>|<!--.*?-->", "");
        Matcher m = IMG.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String src = attr(m.group(), "src") != null ? attr(m.group(), "src") : attr(m.group(), "href");
            String r = "";
            if (images != null && src != null && !src.startsWith("data:")) {
                Image img = new Image();
                img.path = resolve(base, src);
                img.alt = attr(m.group(), "alt") != null ? attr(m.group(), "alt") : attr(m.group(), "title");
                images.add(img);
                r = "\n" + IMAGE + "\n";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        s = BLOCK.matcher(sb.toString()).replaceAll("\n");
        s = s.replaceAll("<[^>]*>", "");
        s = unescape(s).replaceAll("[ \\t\\x0B\\f]+", " ");
        return paragraphs(s);
    }

    static String strip(String s) {
        return s == null ? "" : s.replaceAll("<[^>]*>", "");
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "amp": r = "&"; break;
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "nbsp": r = " "; break;
                default:
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            throw new IOException("no " + name);
        }
        try (InputStream in = zip.getInputStream(e)) {
            return readAll(in);
        }
    }

    private static String dir(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /** A href relative to base, its "." and ".." resolved and its %-escapes decoded. */
    private static String resolve(String base, String href) {
        String h = href;
        try {
            h = java.net.URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        List<String> parts = new ArrayList<>();
        for (String p : (h.startsWith("/") ? h.substring(1) : base + h).split("/")) {
            if (p.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!p.isEmpty() && !p.equals(".")) {
                parts.add(p);
            }
        }
        return String.join("/", parts);
    }

    private static String first(String xml, String tag) {
        List<String> l = all(xml, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The opening tags named tag (with or without a namespace prefix). */
    private static List<String> all(String xml, String tag) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(tag) + "\\b[^>]*>").matcher(xml);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    private static String tagText(String xml, String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "\\b[^>]*>([\\s\\S]*?)</" + Pattern.quote(tag) + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String attr(String tag, String name) {
        if (tag == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\s(?:\\w+:)?" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
        if (!m.find()) {
            return null;
        }
        return unescape(m.group(2) != null ? m.group(2) : m.group(3));
    }

    /** A file of an .epub (by its path in the zip) as a stream that can be reset; null when none. */
    InputStream resource(String name) {
        if (path == null || !path.toLowerCase().endsWith(".epub") || name == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry e = zip.getEntry(name.startsWith("/") ? name.substring(1) : name);
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new java.io.ByteArrayInputStream(out.toByteArray());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the size of each of the chapter's images not measured yet (0 x 0 for one that can't be read). */
    void measure(Chapter c) {
        for (Image img : c.images) {
            if (img.width < 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                InputStream in = resource(img.path);
                if (in != null) {
                    BitmapFactory.decodeStream(in, null, o);
                }
                img.width = Math.max(0, o.outWidth);
                img.height = Math.max(0, o.outHeight);
            }
        }
    }
}
