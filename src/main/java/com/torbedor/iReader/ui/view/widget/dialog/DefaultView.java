/*
 * Builds a vertical layout on the application context with 16 dp padding: a 17 sp title only when
 * the title is non-empty, then the content at the default text size. The views take the
 * application's theme, not an activity's.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/** The plain body of a dialog: an optional title line and its text. */
public class DefaultView {

    public static View getDefaultContent(String title, CharSequence content) {
        LinearLayout root = new LinearLayout(APP.getAppContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(APP.getAppContext(), 16);
        root.setPadding(pad, pad, pad, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView t = new TextView(APP.getAppContext());
            t.setText(title);
            t.setTextSize(17);
            root.addView(t);
        }
        TextView c = new TextView(APP.getAppContext());
        c.setText(content);
        root.addView(c);
        return root;
    }
}
