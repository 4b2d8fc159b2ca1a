/*
 * Holds three text views in a row: a left and a right action that wrap their text, and a title
 * between them that takes all remaining width and centres its text. Each action gets its text and
 * tap handler in one call.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A bar with a left action, a title and a right action (the shelf's edit bar: select all, count, done). */
public class TitleBar extends LinearLayout {
    private final TextView mLeft;
    private final TextView mTitle;
    private final TextView mRight;

    public TitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The order of the addText calls sets the left-to-right order.
        mLeft = addText(context, 0);
        mTitle = addText(context, 1);
        mTitle.setGravity(Gravity.CENTER);
        mRight = addText(context, 0);
    }

    private TextView addText(Context context, float weight) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.BLACK);
        // Sixteen dp in pixels; at density 3 that is 48 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, 0, pad, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // A weighted view gets zero width so it takes only the leftover space; an unweighted one
        // wraps its text.
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, weight));
        return view;
    }

    public TextView getLeftView() {
        return mLeft;
    }

    public TextView getRightView() {
        return mRight;
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setLeft(CharSequence text, View.OnClickListener listener) {
        mLeft.setText(text);
        mLeft.setOnClickListener(listener);
    }

    public void setRight(CharSequence text, View.OnClickListener listener) {
        mRight.setText(text);
        mRight.setOnClickListener(listener);
    }
}
