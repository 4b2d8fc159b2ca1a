/*
 * Builds a vertical list in code, one centred row per entry of MINUTES, and shows selected the
 * entry equal to the timeout from init. A tap reports that row's minutes (0 for none) to
 * ListenerTTSTimeout and closes the window.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.vellelor.iReader.shiguang.R;

/** The listening timeout's choices: none, 15, 30, 60 or 90 minutes. */
public class WindowReadTTSTimeOut extends WindowBase {
    /**
     * 0 means no timeout; the other values are minutes, passed unchanged to the label format and
     * the listener.
     */
    private static final int[] MINUTES = {0, 15, 30, 60, 90};
    private int mTimeout;
    private ListenerTTSTimeout mListener;

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }

    public void init(int timeout) {
        mTimeout = timeout;
    }

    public void setListener(ListenerTTSTimeout listener) {
        mListener = listener;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(getResources().getColor(R.color.reader_menu_bg));
        int pad = Util.dipToPixel2(getContext(), 14);
        for (final int m : MINUTES) {
            TextView v = new TextView(getContext());
            v.setGravity(Gravity.CENTER);
            v.setPadding(pad, pad, pad, pad);
            v.setTextColor(getResources().getColor(R.color.reader_menu_text));
            v.setText(m == 0 ? getResources().getString(R.string.reader_tts_timeout_none)
                    : getResources().getString(R.string.reader_tts_timeout_minutes, m));
            // A timeout not in the list, such as 45, leaves no row selected.
            v.setSelected(m == mTimeout);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onChangeTTSTimeout(m);
                    }
                    // Closes even when no listener is set.
                    close();
                }
            });
            list.addView(v);
        }
        addButtom(list, 0);
    }
}
