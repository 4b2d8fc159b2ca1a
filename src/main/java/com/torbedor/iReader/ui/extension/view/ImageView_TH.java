/*
 * A plain ImageView subclass with only the inflation constructor; it adds no behaviour of its own.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon of the reader's menus. */
public class ImageView_TH extends ImageView {
    public ImageView_TH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
