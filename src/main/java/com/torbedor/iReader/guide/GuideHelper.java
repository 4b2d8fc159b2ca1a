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
        // One bubble per helper: any earlier one is removed first.
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The key is also the string resource's name; with no such string nothing shows and the
        // guide is not marked shown.
        int textId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        if (textId == 0) {
            return;
        }
        // The guide is marked shown as soon as it appears, not when it is tapped away.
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
        // The bubble joins the anchor's FrameLayout parent when it has one, else the window's
        // decor view.
        ViewGroup frame = anchor != null && anchor.getParent() instanceof FrameLayout ? (ViewGroup) anchor.getParent()
                : (ViewGroup) activity.getWindow().getDecorView();
        int[] frameLocation = new int[2];
        frame.getLocationInWindow(frameLocation);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        // Adding the status bar back to location[1] and subtracting the frame's window y gives a y
        // inside the frame, plus a 24 dp gap.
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
        // Clears the manager's showing key only when it is this helper's guide, so another
        // helper's guide stays current.
        if (mGuideKey != null && mGuideKey.equals(GuideManager.sShowingKey)) {
            GuideManager.sShowingKey = null;
        }
    }

    // The reader's guides: shown at the top of the page's frame, their key's number as their id.

    public interface OnGuideListener {
        void onGuideSelected(String guideLabel);
    }

    private OnGuideListener mGuideListener;
    private String mGuideKey;

    public void setOnGuideListener(OnGuideListener listener) {
        mGuideListener = listener;
    }

    public void show(Activity activity, String key) {
        show(activity, (View) null, key);
    }

    /** The guide just below the anchor view (at the top without one); a tap on it dismisses it and tells the listener. */
    public void show(Activity activity, View anchor, String key) {
        int[] location = new int[2];
        if (anchor != null) {
            anchor.getLocationInWindow(location);
            // The anchor's bottom, with the status bar subtracted as the other show expects; that
            // show adds it back.
            location[1] += anchor.getHeight() - Util.getStatusBarHeight();
        }
        // mBubble is null here when show returned early: no activity, a finishing one, or no such
        // string.
        show(activity, anchor, location, key);
        if (mBubble != null) {
            mGuideKey = key;
            GuideManager.sShowingKey = key;
            // Replaces the plain dismiss listener, so a tap also reports the guide's key.
            mBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String label = mGuideKey;
                    dismiss();
                    if (mGuideListener != null) {
                        mGuideListener.onGuideSelected(label);
                    }
                }
            });
        }
    }

    public void showGuide(Activity activity, View anchor, String key) {
        show(activity, anchor, key);
    }

    public boolean isShowing() {
        return mBubble != null && mBubble.getParent() != null;
    }

    /** The number in the shown guide's key ("guideOld19" is 19); 0 when none shows. */
    public int getGuideId() {
        if (!isShowing() || mGuideKey == null) {
            return 0;
        }
        // Every digit is kept wherever it is, so "a1b2" gives 12; digits past int range throw
        // NumberFormatException.
        String digits = mGuideKey.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The step of a guide of several steps; the reader's guides have one. */
    public int getCurrentStep() {
        return isShowing() ? 1 : 0;
    }


    // ---- the bookshelf ----

    /** The guide of that key over the given frame, near its top. */
    public void showGuide(android.support.v4.app.FragmentActivity activity, FrameLayout frame, String key) {
        int[] location = new int[2];
        if (frame != null) {
            frame.getLocationInWindow(location);
        }
        // The frame's first child is the anchor, so the bubble goes into the frame; a null or
        // empty frame falls back to the decor view.
        show(activity, frame == null || frame.getChildCount() == 0 ? null : frame.getChildAt(0), location, key);
    }
}
