/*
 * Lays out the footnote once, in the constructor, and reports that fixed size when measured. The
 * popup can therefore size itself before anything is drawn, and drawing only paints the prepared
 * layout.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

/**
 * A footnote's text (HTML) laid out at once for a width, so that its size (mWidth, mHeight) is
 * known before it is shown.
 */
public class TaggingView extends View {
    public int mWidth;
    public int mHeight;
    private final StaticLayout mLayout;

    public TaggingView(Context context, String content, int maxWidth) {
        super(context);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(15 * context.getResources().getDisplayMetrics().scaledDensity);
        CharSequence text = Html.fromHtml(content == null ? "" : content);
        // The width is the text's single-line width, capped at maxWidth and rounded up. For
        // example, 230.4 px of text under a 300 max gives 231, while longer text wraps at 300.
        int width = (int) Math.ceil(Math.min(maxWidth, Layout.getDesiredWidth(text, paint)));
        // Empty content measures 0 wide, so the layout is given at least 1 px.
        mLayout = new StaticLayout(text, paint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        mWidth = width;
        mHeight = mLayout.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored in favour of the precomputed size.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mLayout.draw(canvas);
    }
}
