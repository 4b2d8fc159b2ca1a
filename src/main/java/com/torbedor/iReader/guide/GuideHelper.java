package com.torbedor.iReader.guide;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * A one-time guide: a bubble with the guide's text (the string resource named by its key) over
 * the screen's view (in the frame that holds it, else over the activity's content), just below the
 * given point (window y less the status bar). Showing it marks the guide shown; a tap on it or
 * dismiss takes it away.
 */
public class GuideHelper {

    private View mBubble;

    public void show(Activity activity, View anchor, int[] location, String key) {
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int textId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        if (textId == 0) {
            return;
        }
        GuideManager.setGuideShown(key);
        TextView bubble = new TextView(activity);
        bubble.setText(textId);
        bubble.setTextColor(activity.getResources().getColor(R.color.white));
        bubble.setTextSize(13);
        int pad = Util.dipToPixel(activity, 8);
        bubble.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        bg.setCornerRadius(pad * 2);
        bubble.setBackgroundDrawable(bg);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup frame = anchor != null && anchor.getParent() instanceof FrameLayout ? (ViewGroup) anchor.getParent()
                : (ViewGroup) activity.getWindow().getDecorView();
        int[] frameLocation = new int[2];
        frame.getLocationInWindow(frameLocation);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.topMargin = location[1] + Util.getStatusBarHeight() - frameLocation[1] + pad * 3;
        lp.rightMargin = pad * 2;
        frame.addView(bubble, lp);
        mBubble = bubble;
    }

    public void dismiss() {
        if (mBubble != null && mBubble.getParent() != null) {
            ((ViewGroup) mBubble.getParent()).removeView(mBubble);
        }
        mBubble = null;
    }

    // The book-list edit screen (issue 18).
    public boolean isShowing() {
        return mBubble != null && mBubble.getParent() != null;
    }
}
