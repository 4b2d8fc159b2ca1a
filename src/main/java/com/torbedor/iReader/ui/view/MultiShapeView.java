package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image cut to a shape: a circle when square (an avatar), else a rectangle with rounded corners (a cover). */
public class MultiShapeView extends ImageView {
    private final Path mPath = new Path();

    public MultiShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        // Equal sides give a circle with a radius of half the width. Otherwise the corners are 3
        // dp, which is 6 px at density 2. This float form of addRoundRect needs API level 21.
        if (w == h) {
            mPath.addCircle(w / 2f, h / 2f, w / 2f, Path.Direction.CW);
        } else {
            float r = getResources().getDisplayMetrics().density * 3;
            mPath.addRoundRect(0, 0, w, h, r, r, Path.Direction.CW);
        }
        // Save and restore keep the clip from applying to anything drawn after this view.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
