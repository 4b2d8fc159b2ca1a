/*
 * Builds an edit-mode title bar in code from two text views: select-all with tag 1, aligned left,
 * and cancel with tag 2, aligned right. One listener given to setTopClickListener serves both, and
 * the tags distinguish them. setSelectText replaces the select button's text, which the
 * constructor sets from a resource.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/** The title bar of a list in edit mode: "select all" (tag 1) on the left, "cancel" (tag 2) on the right. */
public class CloudTopEditLayout extends RelativeLayout {
    private final TextView mSelect;
    private final TextView mCancel;

    public CloudTopEditLayout(Context context) {
        super(context);
        // 16 dp in pixels, used as the left and right padding of both buttons.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        mSelect = new TextView(context);
        mSelect.setId(R.id.cloud_top_select);
        mSelect.setTag(1);
        mSelect.setText(R.string.public_select_all);
        mCancel = new TextView(context);
        mCancel.setId(R.id.cloud_top_cancel);
        mCancel.setTag(2);
        mCancel.setText(R.string.bookshelf_cancel);
        TextView[] views = {mSelect, mCancel};
        // Index 0, the select button, is aligned to the parent's left; index 1, the cancel button,
        // to its right.
        for (int i = 0; i < 2; i++) {
            views[i].setGravity(Gravity.CENTER);
            views[i].setPadding(pad, 0, pad, 0);
            views[i].setTextColor(Color.DKGRAY);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.addRule(i == 0 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(views[i], lp);
        }
    }

    public void setTopClickListener(OnClickListener listener) {
        mSelect.setOnClickListener(listener);
        mCancel.setOnClickListener(listener);
    }

    public void setSelectText(String text) {
        mSelect.setText(text);
    }
}
