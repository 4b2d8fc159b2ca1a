package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** An overlay of the shelf (an open folder, the move-to-folder panel); a tap on its shadow closes it. */
public class BookShelfFrameLayout extends FrameLayout {

    public interface IClickShadowAreaListener {
        void onClickShadowArea(BookShelfFrameLayout frame);
    }

    public BookShelfFrameLayout(Context context) {
        super(context);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmIClickShadowAreaListener(final IClickShadowAreaListener listener) {
        // The listener sits on the frame itself, so it hears only taps that no clickable child
        // takes, that is, taps on the shadow. Null removes it.
        setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickShadowArea(BookShelfFrameLayout.this);
            }
        });
    }
}
