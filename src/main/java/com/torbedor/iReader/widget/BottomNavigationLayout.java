/*
 * Builds an edit-mode bottom bar in code from four text views: a left button and a count label,
 * both aligned to the parent's left, a delete button centred, and a join button at the right. The
 * join and delete buttons carry tags 2 and 3, so one listener given to setBottomClickListener can
 * tell them apart by tag. setCountText formats the count through a string resource. Getters expose
 * the buttons to the holder.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/**
 * The bar at the bottom of a list in edit mode: the count of selected items on the left, "add to shelf" (tag 2)
 * and "delete" (tag 3) on the right.
 */
public class BottomNavigationLayout extends RelativeLayout {
    private final TextView mLeft;
    private final TextView mJoin;
    private final TextView mDelete;
    private final TextView mCount;

    public BottomNavigationLayout(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf7));
        // Converts 16 dp to pixels; for example, at a density of 2.0 the horizontal padding is 32
        // px.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        // The left button has tag 1 and empty text.
        mLeft = button(context, 1, "", pad);
        mLeft.setId(R.id.cloud_bottom_left);
        addView(mLeft, rule(RelativeLayout.ALIGN_PARENT_LEFT, 0));
        mCount = new TextView(context);
        mCount.setGravity(Gravity.CENTER_VERTICAL);
        mCount.setPadding(pad, 0, pad, 0);
        addView(mCount, rule(RelativeLayout.ALIGN_PARENT_LEFT, 0));
        mDelete = button(context, 3, context.getString(R.string.bookshelf_delete), pad);
        mDelete.setId(R.id.cloud_bottom_delete);
        addView(mDelete, rule(RelativeLayout.CENTER_HORIZONTAL, 0));
        mJoin = button(context, 2, context.getString(R.string.cloud_join_bookshelf), pad);
        mJoin.setId(R.id.cloud_bottom_join);
        addView(mJoin, rule(RelativeLayout.ALIGN_PARENT_RIGHT, 0));
    }

    private static TextView button(Context context, int tag, String text, int pad) {
        TextView button = new TextView(context);
        button.setTag(tag);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(pad, 0, pad, 0);
        button.setTextColor(context.getResources().getColorStateList(R.color.cloud_bottom_button_text));
        return button;
    }

    private static LayoutParams rule(int verb, int anchor) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // An anchor of 0 gives a rule with no anchor view, so the verb is set to TRUE; every call
        // in this class passes 0.
        lp.addRule(verb, anchor == 0 ? RelativeLayout.TRUE : anchor);
        return lp;
    }

    public View getLeftButton() {
        return mLeft;
    }

    public View getJoinButton() {
        return mJoin;
    }

    public View getDeleteButton() {
        return mDelete;
    }

    public void setCountText(String count) {
        // The count string is placed into the resource's format argument.
        mCount.setText(getContext().getString(R.string.cloud_selected_count, count));
    }

    /**
     * Only the join and delete buttons get this listener; the left button gets none here.
     */
    public void setBottomClickListener(OnClickListener listener) {
        mJoin.setOnClickListener(listener);
        mDelete.setOnClickListener(listener);
    }
}
