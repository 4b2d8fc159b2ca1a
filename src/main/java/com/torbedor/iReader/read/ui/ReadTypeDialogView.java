/*
 * Lays out one centred, padded text row for each listening mode in a vertical column and reports a
 * tap to the listener as a type number; nothing here closes a dialog, so the listener must do
 * that.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/** The choice of how to listen: the voice reading the text (1) or the narrated edition (2). */
public class ReadTypeDialogView extends LinearLayout {

    public interface OnReadTypeSelectListener {
        void onSelect(int type);
    }

    public ReadTypeDialogView(Activity activity, final OnReadTypeSelectListener listener) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.reader_menu_bg));
        int[] texts = {R.string.reader_read_type_tts, R.string.reader_read_type_listen};
        int pad = Util.dipToPixel2(activity, 16);
        for (int i = 0; i < texts.length; i++) {
            // The type is the row's position plus one, copied into a final local so each click
            // handler keeps its own value: the first row reports 1 and the second reports 2.
            final int type = i + 1;
            TextView v = new TextView(activity);
            v.setText(texts[i]);
            v.setGravity(Gravity.CENTER);
            v.setPadding(pad, pad, pad, pad);
            v.setTextColor(getResources().getColor(R.color.reader_menu_text));
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSelect(type);
                }
            });
            addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
