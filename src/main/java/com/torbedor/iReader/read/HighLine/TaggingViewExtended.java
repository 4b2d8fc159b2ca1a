package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A footnote's text (HTML) whose links can be tapped. Its size is known only once it is laid out:
 * load() sets the text, and the OnLoadListener hears the size after the next layout pass.
 */
public class TaggingViewExtended extends TextView {

    public interface OnClickLinkListener {
        void onClickLink(String link);
    }

    public interface OnLoadListener {
        void onLoad(int contentWidth, int contentHeight);
    }

    private final String mContent;
    private final int mMaxWidth;
    private OnClickLinkListener mLinkListener;
    private OnLoadListener mLoadListener;

    /** marginToBorder and paddingToLink are the popup's margins, which its bubble keeps round this text. */
    public TaggingViewExtended(Context context, String content, int maxWidth, int marginToBorder, int paddingToLink) {
        super(context);
        mContent = content == null ? "" : content;
        mMaxWidth = maxWidth;
        setTextColor(Color.WHITE);
        setLinkTextColor(0xFF8CC8FF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setLineSpacing(0, 1.2f);
        setMaxWidth(maxWidth);
    }

    public void setOnClickLinkListener(OnClickLinkListener listener) {
        mLinkListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    /** Sets the text, its links handed to the OnClickLinkListener, and reports its laid-out size. */
    public void load() {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(mContent));
        // Each URLSpan is swapped for a ClickableSpan over the same range, so a tap hands its URL
        // to the listener.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Without a listener a tapped link does nothing.
                    if (mLinkListener != null) {
                        mLinkListener.onClickLink(span.getURL());
                    }
                }
            }, start, end, 0);
        }
        setText(text);
        // ClickableSpans only get taps with LinkMovementMethod set.
        setMovementMethod(LinkMovementMethod.getInstance());
        // The size is measured after setText, on a later main-thread turn: width at most
        // mMaxWidth, height unbounded. A listener set after this runs never hears it.
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (mLoadListener != null) {
                    mLoadListener.onLoad(getMeasuredWidth(), getMeasuredHeight());
                }
            }
        });
    }
}
