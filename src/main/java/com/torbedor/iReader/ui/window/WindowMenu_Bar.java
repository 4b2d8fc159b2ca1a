package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The base of the reader's menu window (ReadMenu_Bar): a WindowBase whose top bar can show red
 * points, which IRedPointListener decides on, and whose eye-protect item shows the reader's
 * eye-protect state.
 */
public class WindowMenu_Bar extends WindowBase {

    /** Asked, as the menu shows a button that can carry a red point, whether to show it (tagid is the button's tag). */
    public interface IRedPointListener {
        void onViewShow(int tagid, View view);
    }

    /**
     * This may stay null. showRedPoint checks it.
     */
    protected IRedPointListener mRedPointListener;
    /** The eye-protect item's image; the subclass that builds the menu's items sets it. */
    protected ImageView mEyeProtectImage;

    public WindowMenu_Bar(Context context) {
        super(context);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIRedPointListener(IRedPointListener listener) {
        mRedPointListener = listener;
    }

    /** Lets the listener show or hide the red point of the button tagged tagid. */
    protected void showRedPoint(int tagid, View pointView) {
        // Without a listener or a point view nothing happens, and the point's current visibility
        // stays as it is.
        if (mRedPointListener != null && pointView != null) {
            mRedPointListener.onViewShow(tagid, pointView);
        }
    }

    /** Shows the eye-protect state on its item, after it was changed elsewhere (the system's settings). */
    public void refreshEyeProtectImage() {
        if (mEyeProtectImage != null) {
            // This does nothing until a subclass has set mEyeProtectImage.
            mEyeProtectImage.setSelected(isEyeProtectOn());
        }
    }

    /** Whether the reader's eye protection is on; the reader's menu answers from its config. */
    protected boolean isEyeProtectOn() {
        // Without an image this reports off.
        return mEyeProtectImage != null && mEyeProtectImage.isSelected();
    }
}
