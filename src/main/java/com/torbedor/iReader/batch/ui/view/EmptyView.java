package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** What a list shows while it has nothing: a line of text in its middle. */
public class EmptyView extends TextView {

    public EmptyView(Context context) {
        // Chains so that both constructors centre the text.
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
