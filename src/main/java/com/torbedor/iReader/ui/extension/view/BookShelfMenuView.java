package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon that turns over (startAnim) when what it opens is open, and back (endAnim). */
public class BookShelfMenuView extends ImageView {
    public BookShelfMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(int width, int height, Bitmap icon) {
        setImageBitmap(icon);
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    public void startAnim() {
        // Rotation goes to an absolute 180 degrees, so a second call in a row changes nothing.
        // endAnim always returns it to 0.
        animate().rotation(180).setDuration(250).start();
    }

    public void endAnim() {
        animate().rotation(0).setDuration(250).start();
    }
}
