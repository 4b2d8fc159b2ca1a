/*
 * Builds the reminder screen in code instead of from a layout: a centred vertical column that
 * holds the message and a tappable OK text, which closes the screen.
 */
package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/** The rest reminder that the reader shows after the reading time set: the book's name and "rest a while". */
public class Activity_RestMinder extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // One 24dp value, converted to pixels once, pads both the column and the OK text, so the
        // OK touch area is larger than its text.
        int pad = Util.dipToPixel2(this, 24);
        root.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        // A missing "bname" extra becomes an empty string, so the message still formats, just
        // without a name in it.
        String name = getIntent().getStringExtra("bname");
        text.setText(getString(R.string.reader_rest_tip, name == null ? "" : name));
        text.setGravity(Gravity.CENTER);
        root.addView(text);
        TextView ok = new TextView(this);
        ok.setText(R.string.reader_rest_ok);
        ok.setPadding(pad, pad, pad, pad);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
