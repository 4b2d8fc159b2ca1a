package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/** The open-book animation's view: a cover that grows from the book's place on the shelf (its first point). */
public class OpenBookView extends View {
    private Point mFirstPoint;

    public OpenBookView(Context context) {
        super(context);
    }

    public void setFirstPoint(Point point) {
        mFirstPoint = point;
    }

    public Point getFirstPoint() {
        return mFirstPoint;
    }

    public void clearCache() {
        mFirstPoint = null;
        setBackgroundDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFirstPoint != null) {
            canvas.drawColor(ThemeManager.getInstance().getColor(R.color.bookshelf_cover_color));
        }
    }
}
