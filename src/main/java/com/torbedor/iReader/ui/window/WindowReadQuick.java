package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;

import com.vellelor.iReader.shiguang.R;

/** The bar under the page after a search place was chosen: previous, the list again, next. */
public class WindowReadQuick extends WindowBase {
    private OnClickListener mListener;

    public WindowReadQuick(Context context) {
        super(context);
    }

    /** Gets the tapped button (search_prev, search_quick, search_next), or null when the bar is closed by a tap outside. */
    public void setSearchRectListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        View root = mInflater.inflate(R.layout.read_search_quick, null);
        // One handler serves all three buttons, and the caller tells them apart by view id.
        // mListener is read at tap time, so a listener set after build still gets the taps.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        };
        root.findViewById(R.id.search_prev).setOnClickListener(click);
        root.findViewById(R.id.search_quick).setOnClickListener(click);
        root.findViewById(R.id.search_next).setOnClickListener(click);
        addButtom(root, 0);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Only the lift of a touch outside the bar counts. It reports null so the caller can close
        // the bar. With no listener set, the touch goes to the base window instead.
        if (event.getAction() == android.view.MotionEvent.ACTION_UP && !contains(event.getX(), event.getY()) && mListener != null) {
            mListener.onClick(null);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
