/*
 * Builds a vertical white menu in code with one 44dp text row per given string and colours the
 * selected row red and the others grey. Tapping a row marks it and calls the listener method for
 * that index. Rows exist only after setItems. An index set before that is only stored, then
 * applied to the rows when they are made.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A small menu of up to four options, one of them marked as selected; a tap calls the option's method. */
public class SortPopupMenu {

    public interface OptionListener {
        void onOption0();

        void onOption1();

        void onOption2();

        void onOption3();
    }

    private final LinearLayout mContent;
    private OptionListener mListener;
    private int mSelected;

    public SortPopupMenu(Context context, int selectedIndex) {
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(Color.WHITE);
        mSelected = selectedIndex;
    }

    public void setItems(String[] items) {
        mContent.removeAllViews();
        // 44 dp turned into pixels, e.g. a density of 2.0 gives 88 px rows.
        int height = (int) (mContent.getResources().getDisplayMetrics().density * 44);
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView item = new TextView(mContent.getContext());
            item.setText(items[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is marked before the listener runs, so colours change even when no
                    // listener is set.
                    setSelectedIndex(index);
                    if (mListener != null) {
                        // Index 3 and any higher index all go to onOption3.
                        switch (index) {
                            case 0:
                                mListener.onOption0();
                                break;
                            case 1:
                                mListener.onOption1();
                                break;
                            case 2:
                                mListener.onOption2();
                                break;
                            default:
                                mListener.onOption3();
                                break;
                        }
                    }
                }
            });
            mContent.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        // Applies the stored selection to the new rows.
        setSelectedIndex(mSelected);
    }

    public void setOptionListener(OptionListener listener) {
        mListener = listener;
    }

    public void setSelectedIndex(int index) {
        // The index is stored even when out of range or before rows exist; an out-of-range index
        // leaves every row grey.
        mSelected = index;
        for (int i = 0; i < mContent.getChildCount(); i++) {
            ((TextView) mContent.getChildAt(i)).setTextColor(i == index ? Color.rgb(0xe8, 0x55, 0x4d) : Color.DKGRAY);
        }
    }

    /** The menu's view, taken out of the window that showed it before: each showing puts it in a new one. */
    public View getContentView() {
        // A view can have only one parent, so it is detached before a new popup window takes it.
        if (mContent.getParent() instanceof ViewGroup) {
            ((ViewGroup) mContent.getParent()).removeView(mContent);
        }
        return mContent;
    }
}
