/*
 * Shows a focusable pop-up list of menu items at a chosen point. setMenuList keeps the visible
 * items, and show builds a fresh ListView whose adapter reads that list: each row is a padded text
 * with the item's name. A tap dismisses the window, then hands the tap to the listener from
 * setOnItemClickListener, so position indexes visible items only and id is the item's mId. Call
 * setMenuList before show.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** A small pop-up menu (one row an item, the item's id as the row id) shown at a point. */
public class ZYMenuPopWindow extends PopupWindow {

    private final List<MenuItem> mItems = new ArrayList<>();
    private AdapterView.OnItemClickListener mItemClickListener;

    /**
     * The true argument makes the window focusable; with a background and outside touches allowed,
     * a touch outside the menu closes it.
     */
    public ZYMenuPopWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
    }

    /**
     * Replaces the earlier list and keeps, in order, only items whose mVISIBLE is View.VISIBLE;
     * e.g. A visible, B gone, C visible gives rows A and C, so a tap on row 1 means C.
     */
    public void setMenuList(List<MenuItem> items) {
        mItems.clear();
        for (MenuItem item : items) {
            if (item.mVISIBLE == View.VISIBLE) {
                mItems.add(item);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void show(View anchor, int gravity, int x, int y) {
        ListView list = new ListView(anchor.getContext());
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mItems.get(position).mId;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one, which is always one of these TextViews;
                // padding is 14 dp and setTextSize(15) is in sp.
                TextView text = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                int pad = Util.dipToPixel(parent.getContext(), 14);
                text.setPadding(pad, pad, pad, pad);
                text.setTextSize(15);
                text.setTextColor(0xFF222222);
                text.setText(mItems.get(position).mName);
                return text;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes on every tap, whether or not a listener is set.
                dismiss();
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        setContentView(list);
        showAtLocation(anchor, gravity, x, y);
    }
}
