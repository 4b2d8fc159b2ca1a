/*
 * Makes an EditText into the rich editor's field. A watcher set in the constructor applies the
 * current bold and red flags to every inserted run, then recounts images and books. Caret moves
 * rebuild those flags from the character before the caret and push them to ZyUIUpdateListener.
 * Images and books are single spans over their text, inserted at the selection and left out of the
 * length limit. The draft round-trips through HTML: getTextFormated writes the span sources, and
 * loadCache rebuilds ImgSpan and BookSpan from them.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's text field. Besides text it holds emoticons (their characters), images (an image
 * span whose source is "url#id") and books (a link span "book:id|name|author|pic" over "《name》"),
 * at most 9 images and 3 books, and bold and red text. Its formatted text is HTML; the draft of an
 * entrance is kept in the preferences in that form.
 */
public class ZyEditText extends EditText {
    public static final int MAX_IMG = 9;
    public static final int MAX_BOOK = 3;
    /**
     * Prefix of the preference key; entrance 3 keeps its draft under zyeditor_draft_3.
     */
    private static final String CACHE_KEY = "zyeditor_draft_";
    private static final String BOOK_SCHEME = "book:";

    public interface ZyUIUpdateListener {
        void onBoldChanged(boolean bold);

        void onRedChanged(boolean red);

        void onBookOverflow(boolean overflow);

        void onImgOverflow(boolean overflow);
    }

    public interface ZyOnLongClickListener {
        boolean onLongClick(View v);
    }

    public interface ZyTextWatcher extends TextWatcher {
    }

    /** An image in the text; its source is the image's address and its id. */
    static class ImgSpan extends ImageSpan {
        final String url;
        final String id;

        ImgSpan(Drawable d, String url, String id) {
            // Source is url#id, e.g. pic.jpg and 17 give pic.jpg#17; loadCache splits it again at
            // the last '#'.
            super(d, url + "#" + id);
            this.url = url;
            this.id = id;
        }
    }

    /** A book in the text, written as a link that names it. */
    static class BookSpan extends URLSpan {
        final BookInsertInfo book;

        BookSpan(BookInsertInfo book) {
            // Uri.encode escapes '|', so loadCache can split the four fields back on '|'.
            super(BOOK_SCHEME + book.bookId + "|" + Uri.encode(book.bookName) + "|" + Uri.encode(book.author)
                    + "|" + Uri.encode(book.pic));
            this.book = book;
        }

        /**
         * Left empty, so tapping a book does not open its link as a URLSpan would.
         */
        @Override
        public void onClick(View widget) {
        }
    }

    private final int mRedColor;
    private final List<InputFilter> mFilters = new ArrayList<>();
    private ZyUIUpdateListener mUIListener;
    private boolean mBold;
    private boolean mRed;
    private boolean mImgOverflow;
    private boolean mBookOverflow;

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRedColor = getResources().getColor(R.color.color_FFE8554D);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted at start; deletions add no style.
                // EXCLUSIVE_EXCLUSIVE keeps each span to its own run, so later input is styled
                // only by the flags at that moment.
                if (count > 0 && s instanceof Spannable) {
                    Spannable text = (Spannable) s;
                    if (mBold) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (mRed) {
                        text.setSpan(new ForegroundColorSpan(mRedColor), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after deletions too, so the overflow state drops back when an image or book
                // is removed.
                updateOverflow();
            }
        });
    }

    public void setZyUIUpdateListener(ZyUIUpdateListener listener) {
        mUIListener = listener;
    }

    public void setZyOnLongClickListener(final ZyOnLongClickListener listener) {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onLongClick(v);
            }
        });
    }

    public void setZyTextWatcher(ZyTextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    /** Refuses input past max characters (see getLengthFormated), saying prompt. */
    public void setMaxLength(final int max, final String prompt) {
        addFilter(new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Counts what stays once the replaced range goes. Example: max 10, dest counts 8
                // and the replaced range 2, so kept is 6 and room 4; pasting 5 characters keeps
                // only the first 4 code points.
                int kept = length(dest, 0, dest.length()) - length(dest, dstart, dend);
                int room = max - kept;
                // Images and books count 0 here, so inserting them passes even at the limit.
                if (length(source, start, end) <= room) {
                    return null;
                }
                APP.showToast(prompt);
                // With no room left the whole input is refused by returning an empty string.
                if (room <= 0) {
                    return "";
                }
                return source.subSequence(start, source.toString().offsetByCodePoints(start, room));
            }
        });
    }

    /** A line feed can't be typed (the inline bars are one line). */
    public void disableKeyEventEnter() {
        addFilter(new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Drops every line feed, pasted ones included; null keeps input that has none
                // unchanged.
                String text = source.subSequence(start, end).toString();
                return text.indexOf('\n') < 0 ? null : text.replace("\n", "");
            }
        });
    }

    private void addFilter(InputFilter filter) {
        // Filters accumulate in mFilters and setFilters replaces the whole array, so a filter
        // array set elsewhere is dropped.
        mFilters.add(filter);
        setFilters(mFilters.toArray(new InputFilter[0]));
    }

    public void inputEmot(ZyEditorHelper.EmotSaveFormat data, boolean isDanmu) {
        insert(data.strChar);
    }

    /** Deletes the character, emoticon, image or book before the cursor (or the selection). */
    public void delEmot() {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            return;
        }
        if (start == end) {
            if (start == 0) {
                return;
            }
            // Steps back one code point so a surrogate pair goes whole, then widens to the start
            // of any image or book there. Example: "hi《AB》" with the caret at 6 gives start 5; the
            // book spans 2 to 6, so all of 《AB》 goes.
            start = Character.offsetByCodePoints(text, end, -1);
            for (Object span : text.getSpans(start, end, Object.class)) {
                if (span instanceof ImgSpan || span instanceof BookSpan) {
                    start = Math.min(start, text.getSpanStart(span));
                    text.removeSpan(span);
                }
            }
        }
        text.delete(start, end);
    }

    public void inputBookItem(BookInsertInfo item) {
        // A fourth book is ignored without notice; the limit reaches the UI through
        // onBookOverflow.
        if (count(BookSpan.class) >= MAX_BOOK) {
            return;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder("《" + item.bookName + "》");
        // The span covers the brackets too, so the whole title deletes at once and counts as one
        // book.
        sb.setSpan(new BookSpan(item), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        insert(sb);
    }

    public void inputImg(String picUrl, String id) {
        if (count(ImgSpan.class) >= MAX_IMG) {
            return;
        }
        // One object replacement character carries the image span; the drawable is a placeholder,
        // not the picture.
        SpannableStringBuilder sb = new SpannableStringBuilder("\uFFFC");
        sb.setSpan(new ImgSpan(placeholder(), picUrl, id), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        insert(sb);
    }

    private Drawable placeholder() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF8FA8C8);
        int size = Util.dipToPixel2(getContext(), 64);
        // ImageSpan sizes itself from the drawable's bounds, so a 64 dp square is set here.
        d.setBounds(0, 0, size, size);
        return d;
    }

    private void insert(CharSequence s) {
        // A missing selection (-1) becomes 0; min and max handle a backwards selection, and a
        // selected range is replaced.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        getText().replace(Math.min(start, end), Math.max(start, end), s);
    }

    private int count(Class<?> type) {
        return getText().getSpans(0, getText().length(), type).length;
    }

    /** The ids of the books in the text, comma separated. */
    public String getBookIds() {
        StringBuilder sb = new StringBuilder();
        // Ids follow the order getSpans returns; e.g. books 12 and 40 give "12,40", and no books
        // give an empty string.
        for (BookSpan span : getText().getSpans(0, getText().length(), BookSpan.class)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(span.book.bookId);
        }
        return sb.toString();
    }

    /** The length that counts against the limit: characters (an emoticon is one), with images and books left out. */
    public int getLengthFormated() {
        return length(getText(), 0, getText().length());
    }

    private static int length(CharSequence s, int start, int end) {
        // Example: "ab", an image character and "c" give 4 code points minus 1, so 3. Spans are
        // clipped to start..end, so only their overlap is subtracted.
        int n = Character.codePointCount(s, start, end);
        if (s instanceof Spanned) {
            Spanned sp = (Spanned) s;
            for (Object span : sp.getSpans(start, end, Object.class)) {
                if (span instanceof ImgSpan || span instanceof BookSpan) {
                    int a = Math.max(start, sp.getSpanStart(span));
                    int b = Math.min(end, sp.getSpanEnd(span));
                    if (b > a) {
                        n -= Character.codePointCount(s, a, b);
                    }
                }
            }
        }
        return n;
    }

    /** The text as HTML: bold, red, images (img) and books (links named book:). */
    public String getTextFormated() {
        // Html.toHtml writes bold as b tags, colors as color markup, images as img tags with their
        // source and links as a tags; trim drops the whitespace around the result.
        return Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim();
    }

    /** Every image has the id that its upload gave it. */
    public boolean checkImgSpanValid() {
        for (ImgSpan span : getText().getSpans(0, getText().length(), ImgSpan.class)) {
            // An image restored without a '#' in its source has id "", so the check fails; with no
            // images it passes.
            if (span.id == null || span.id.length() == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isCurCursorBold() {
        return mBold;
    }

    public boolean isCurCursorRed() {
        return mRed;
    }

    public void setStyleBold() {
        // Sets the flag for later typing and bolds the current selection, if there is one.
        mBold = true;
        styleSelection(new StyleSpan(Typeface.BOLD));
    }

    public void clearStyleBold() {
        mBold = false;
        // Removes every StyleSpan touching the selection, whole and whatever its style.
        clearSelection(StyleSpan.class);
    }

    public void setStyleColorRed() {
        mRed = true;
        styleSelection(new ForegroundColorSpan(mRedColor));
    }

    public void clearStyleColorRed() {
        mRed = false;
        clearSelection(ForegroundColorSpan.class);
    }

    private void styleSelection(Object span) {
        if (getSelectionEnd() > getSelectionStart()) {
            getText().setSpan(span, getSelectionStart(), getSelectionEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void clearSelection(Class<?> type) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (end > start) {
            for (Object span : getText().getSpans(start, end, type)) {
                getText().removeSpan(span);
            }
        }
    }

    /** Takes the bold and red state from the text before the cursor; notify tells the editor's buttons. */
    public void updateCursor(boolean notify) {
        int pos = getSelectionStart();
        boolean bold = false;
        boolean red = false;
        if (pos > 0 && getText() != null) {
            // Looks only at the character before the caret; bold needs a StyleSpan of exactly
            // BOLD, while any ForegroundColorSpan counts as red. At position 0 both are false.
            for (StyleSpan span : getText().getSpans(pos - 1, pos, StyleSpan.class)) {
                bold |= span.getStyle() == Typeface.BOLD;
            }
            red = getText().getSpans(pos - 1, pos, ForegroundColorSpan.class).length > 0;
        }
        // Overwrites the typing flags, so the caret after a typed bold run still reads bold, while
        // moving it into plain text turns bold off.
        mBold = bold;
        mRed = red;
        if (notify && mUIListener != null) {
            mUIListener.onBoldChanged(bold);
            mUIListener.onRedChanged(red);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Only a plain caret updates the flags; a range selection leaves them as they were.
        if (mUIListener != null && selStart == selEnd) {
            updateCursor(true);
        }
    }

    private void updateOverflow() {
        if (mUIListener == null) {
            return;
        }
        // Full at 9 images or 3 books; the listener hears only changes, e.g. adding the 9th image
        // sends true once and removing one sends false.
        boolean img = count(ImgSpan.class) >= MAX_IMG;
        boolean book = count(BookSpan.class) >= MAX_BOOK;
        if (img != mImgOverflow) {
            mImgOverflow = img;
            mUIListener.onImgOverflow(img);
        }
        if (book != mBookOverflow) {
            mBookOverflow = book;
            mUIListener.onBookOverflow(book);
        }
    }

    /** Keeps the text as the draft of the entrance. */
    public void saveCache(int entrance) {
        // Empty text saves "", which loadCache treats as no draft.
        SPHelper.getInstance().setString(CACHE_KEY + entrance, getText().length() == 0 ? "" : getTextFormated());
    }

    public void deleteCache(int entrance) {
        SPHelper.getInstance().setString(CACHE_KEY + entrance, "");
    }

    /** Puts the entrance's draft back, with its images, books and styles. */
    public void loadCache(int entrance) {
        String html = SPHelper.getInstance().getString(CACHE_KEY + entrance, "");
        if (html.length() == 0) {
            return;
        }
        // The image getter gives every image the placeholder; the plain ImageSpans fromHtml makes
        // are then swapped for ImgSpans.
        SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return placeholder();
            }
        }, null));
        for (ImageSpan span : sb.getSpans(0, sb.length(), ImageSpan.class)) {
            String src = span.getSource() == null ? "" : span.getSource();
            int hash = src.lastIndexOf('#');
            // Splits the source at the last '#': pic.jpg#17 gives url pic.jpg and id 17; no '#'
            // gives the whole source as url and an empty id.
            replace(sb, span, new ImgSpan(placeholder(), hash < 0 ? src : src.substring(0, hash), hash < 0 ? "" : src.substring(hash + 1)));
        }
        for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
            if (span.getURL().startsWith(BOOK_SCHEME)) {
                // Limit -1 keeps empty fields, so book:5|A|| still yields four parts.
                String[] parts = span.getURL().substring(BOOK_SCHEME.length()).split("\\|", -1);
                BookInsertInfo book = new BookInsertInfo();
                book.bookId = Integer.parseInt(parts[0]);
                book.bookName = Uri.decode(parts[1]);
                book.author = Uri.decode(parts[2]);
                book.pic = Uri.decode(parts[3]);
                replace(sb, span, new BookSpan(book));
            }
        }
        // Trailing line feeds that fromHtml adds after paragraphs are cut before the text is set.
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.delete(sb.length() - 1, sb.length());
        }
        setText(sb);
        // Caret at the end; through onSelectionChanged this also runs updateCursor when a listener
        // is set.
        setSelection(getText().length());
    }

    private static void replace(SpannableStringBuilder sb, Object old, Object span) {
        // The new span takes the old one's exact range.
        int start = sb.getSpanStart(old);
        int end = sb.getSpanEnd(old);
        sb.removeSpan(old);
        sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
