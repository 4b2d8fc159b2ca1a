/*
 * Wraps a focusable PopupWindow around a layout holding a close and an open text view, and sends a
 * tap on either to one shared listener.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/** A two-choice pop-up (close or open) for a book list's switch. */
public class SwitchPopWindow extends PopupWindow {

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private final TextView mCloseView;
    private final TextView mOpenView;

    public SwitchPopWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        // A transparent background drawable, so only the content view's own look shows.
        setBackgroundDrawable(new ColorDrawable(0));
        // contentView must hold both ids, or the text setters fail on null views.
        mCloseView = (TextView) contentView.findViewById(R.id.booklist_switch_close_tv);
        mOpenView = (TextView) contentView.findViewById(R.id.booklist_switch_open_tv);
    }

    public void setCloseText(String text) {
        mCloseView.setText(text);
    }

    public void setOpenText(String text) {
        mOpenView.setText(text);
    }

    public View getCloseView() {
        return mCloseView;
    }

    public View getOpenView() {
        return mOpenView;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // One listener serves both views; callers tell them apart by comparing v with getCloseView
        // or getOpenView, and the listener must not be null.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v);
            }
        };
        mCloseView.setOnClickListener(l);
        mOpenView.setOnClickListener(l);
    }
}
