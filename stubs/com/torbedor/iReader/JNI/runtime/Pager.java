// Part of the stand-in for the native layout engine (see LayoutCore): lays a chapter's paragraphs out
// into lines and pages inside the text area, with the paint's font size, the line and paragraph gaps
// and a two-character first-line indent (an image's paragraph is a box of the image, fitted into the
// text area); and maps text ranges and points to and from the page.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Pager {

    static class Line {
        int start;
        int end;
        float x;
        float baseline;
        boolean title;
        /** An image's line: its box on the page and its number among the chapter's images. */
        RectF box;
        int image = -1;
    }

    static class Page {
        int chap;
        int index;
        /** The chapter's text offsets of the page's first character and of the one after its last. */
        int start;
        int end;
        final List<Line> lines = new ArrayList<>();
    }

    private static final String CLOSING = "，。、；：！？）》」』”’,.;:!?)]}";

    final TextPaint paint;
    final TextPaint titlePaint;
    final RectF area = new RectF();
    float lineGap;
    float paraGap;
    boolean indent = true;
    private final HashMap<Character, Float> mWidths = new HashMap<>();
    private final HashMap<Character, Float> mTitleWidths = new HashMap<>();
    private boolean mEstimate;
    private float mAscent;
    private float mDescent;

    Pager(TextPaint paint, TextPaint titlePaint) {
        this.paint = paint;
        this.titlePaint = titlePaint;
    }

    /** To be called after the paints or the area change. */
    void reset() {
        mWidths.clear();
        mTitleWidths.clear();
        float size = paint.getTextSize();
        // a measure that gives less than half the size for a CJK character is not a real font's
        mEstimate = paint.measureText("中") < size * 0.5f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        if (fm == null || fm.descent - fm.ascent < size * 0.5f) {
            mAscent = -0.9f * size;
            mDescent = 0.25f * size;
        } else {
            mAscent = fm.ascent;
            mDescent = fm.descent;
        }
    }

    float width(char c, boolean title) {
        HashMap<Character, Float> cache = title ? mTitleWidths : mWidths;
        Float w = cache.get(c);
        if (w == null) {
            TextPaint p = title ? titlePaint : paint;
            if (mEstimate) {
                float size = p.getTextSize();
                w = c == ' ' ? size * 0.3f : (c < 0x2e80 ? size * 0.55f : size);
            } else {
                w = p.measureText(String.valueOf(c));
            }
            cache.put(c, w);
        }
        return w;
    }

    float lineHeight(boolean title) {
        float scale = title ? titlePaint.getTextSize() / paint.getTextSize() : 1f;
        return (mDescent - mAscent) * scale;
    }

    float ascent(boolean title) {
        float scale = title ? titlePaint.getTextSize() / paint.getTextSize() : 1f;
        return -mAscent * scale;
    }

    float descent(boolean title) {
        float scale = title ? titlePaint.getTextSize() / paint.getTextSize() : 1f;
        return mDescent * scale;
    }

    /** The chapter's pages; its first paragraph is drawn as a title when it is the chapter's title. */
    List<Page> layout(int chap, String text, String title) {
        return layout(chap, text, title, null);
    }

    /** The chapter's pages, with its images (measured) laid out where their IMAGE paragraphs stand. */
    List<Page> layout(int chap, String text, String title, List<BookSource.Image> images) {
        int imageNo = 0;
        List<Page> pages = new ArrayList<>();
        Page page = newPage(chap, 0, pages);
        float y = area.top;
        boolean first = true;
        int ps = 0;
        int paraIndex = 0;
        while (ps <= text.length()) {
            int pe = text.indexOf('\n', ps);
            if (pe < 0) {
                pe = text.length();
            }
            boolean isTitle = paraIndex == 0 && title != null && !title.isEmpty() && text.substring(ps, pe).equals(title);
            if (!first) {
                y += paraGap;
            }
            if (images != null && pe - ps == 1 && text.charAt(ps) == BookSource.IMAGE) {
                BookSource.Image img = imageNo < images.size() ? images.get(imageNo) : null;
                float w = img == null || img.width <= 0 ? lineHeight(false) : img.width;
                float h = img == null || img.height <= 0 ? lineHeight(false) : img.height;
                float scale = Math.min(area.width() / w, area.height() / h);
                if (y + h * scale > area.bottom && !page.lines.isEmpty()) {
                    page.end = ps;
                    page = newPage(chap, ps, pages);
                    y = area.top;
                }
                Line line = new Line();
                line.start = ps;
                line.end = pe;
                line.box = new RectF(area.centerX() - w * scale / 2, y, area.centerX() + w * scale / 2, y + h * scale);
                line.x = line.box.left;
                line.baseline = line.box.bottom - descent(false);
                line.image = imageNo++;
                page.lines.add(line);
                y += h * scale + lineGap;
                first = false;
                paraIndex++;
                ps = pe + 1;
                continue;
            }
            int s = ps;
            boolean firstLine = true;
            while (s < pe) {
                float lh = lineHeight(isTitle);
                if (y + lh > area.bottom && !page.lines.isEmpty()) {
                    page.end = s;
                    page = newPage(chap, s, pages);
                    y = area.top;
                }
                float x = area.left + (firstLine && indent && !isTitle ? 2 * width('中', false) : 0);
                int e = breakLine(text, s, pe, area.right - x, isTitle);
                Line line = new Line();
                line.start = s;
                line.end = e;
                line.x = x;
                line.baseline = y + ascent(isTitle);
                line.title = isTitle;
                page.lines.add(line);
                y += lh + lineGap;
                s = e;
                firstLine = false;
            }
            if (isTitle) {
                y += paraGap + lineGap;
            }
            first = false;
            paraIndex++;
            ps = pe + 1;
        }
        page.end = text.length();
        return pages;
    }

    private Page newPage(int chap, int start, List<Page> pages) {
        Page p = new Page();
        p.chap = chap;
        p.index = pages.size();
        p.start = start;
        pages.add(p);
        return p;
    }

    private int breakLine(String text, int s, int pe, float avail, boolean title) {
        float w = 0;
        int i = s;
        while (i < pe) {
            float cw = width(text.charAt(i), title);
            if (w + cw > avail && i > s) {
                break;
            }
            w += cw;
            i++;
        }
        if (i >= pe) {
            return pe;
        }
        if (CLOSING.indexOf(text.charAt(i)) >= 0) {
            // closing punctuation hangs at the line's end rather than starting the next line
            return i + 1;
        }
        if (isWordChar(text.charAt(i)) && isWordChar(text.charAt(i - 1))) {
            for (int j = i - 1; j > s; j--) {
                if (text.charAt(j) == ' ') {
                    return j + 1;
                }
                if (!isWordChar(text.charAt(j))) {
                    return j + 1;
                }
            }
        }
        return i;
    }

    private static boolean isWordChar(char c) {
        return c < 0x2e80 && Character.isLetterOrDigit(c);
    }

    /** The x of each character boundary of the line, from its start to its end. */
    float[] edges(String text, Line line) {
        float[] xs = new float[line.end - line.start + 1];
        float x = line.x;
        xs[0] = x;
        for (int i = line.start; i < line.end; i++) {
            x += width(text.charAt(i), line.title);
            xs[i - line.start + 1] = x;
        }
        return xs;
    }

    /** The rectangles that the chapter range [s, e) covers on the page, one per line. */
    List<RectF> rects(String text, Page page, int s, int e) {
        List<RectF> out = new ArrayList<>();
        for (Line line : page.lines) {
            int a = Math.max(s, line.start);
            int b = Math.min(e, line.end);
            if (a >= b) {
                continue;
            }
            float[] xs = edges(text, line);
            out.add(new RectF(xs[a - line.start], line.baseline - ascent(line.title), xs[b - line.start],
                    line.baseline + descent(line.title)));
        }
        return out;
    }

    /** The chapter offset of the character at (x, y) on the page; -1 when no line is there. */
    int offsetAt(String text, Page page, float x, float y) {
        Line best = null;
        float bestDist = Float.MAX_VALUE;
        for (Line line : page.lines) {
            float top = line.baseline - ascent(line.title);
            float bottom = line.baseline + descent(line.title) + lineGap;
            float d = y < top ? top - y : (y > bottom ? y - bottom : 0);
            if (d < bestDist) {
                bestDist = d;
                best = line;
            }
        }
        if (best == null || bestDist > lineHeight(false) + lineGap) {
            return -1;
        }
        float[] xs = edges(text, best);
        for (int i = 0; i < xs.length - 1; i++) {
            if (x < xs[i + 1]) {
                return best.start + i;
            }
        }
        return Math.max(best.start, best.end - 1);
    }
}
