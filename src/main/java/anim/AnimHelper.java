/*
 * Each public method builds one view Animation and passes it to start, which sets the duration,
 * whether the end state is kept and the listener, then starts it on the view. A null view is
 * skipped before any of this, so its listener is never called.
 */
package anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** Starts the small view animations of the shelf: fades, slides and scales. */
public class AnimHelper {

    public static void alpha(View view, float from, float to, long duration, boolean fillAfter,
                             Animation.AnimationListener listener) {
        // With fillAfter false, the view is drawn at its own alpha again once the fade ends.
        start(view, new AlphaAnimation(from, to), duration, fillAfter, listener);
    }

    /** The types are Animation.ABSOLUTE/RELATIVE_TO_SELF/RELATIVE_TO_PARENT, as TranslateAnimation takes them. */
    public static void translate(View view, int fromXType, float fromX, int toXType, float toX, int fromYType,
                                 float fromY, int toYType, float toY, long duration, Animation.AnimationListener listener) {
        // fillAfter is always false here, so the view is drawn back at its laid-out place when the
        // slide ends unless the listener moves it.
        start(view, new TranslateAnimation(fromXType, fromX, toXType, toX, fromYType, fromY, toYType, toY),
                duration, false, listener);
    }

    /** Scales about the view's left centre. */
    public static void scale(View view, float fromX, float toX, float fromY, float toY, long duration,
                             boolean fillAfter, Animation.AnimationListener listener) {
        // The pivot is 0 of the view's width and 0.5 of its height: a 100 by 40 view scales about
        // the point (0, 20).
        start(view, new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f), duration, fillAfter, listener);
    }

    private static void start(View view, Animation animation, long duration, boolean fillAfter,
                              Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        // These are set before startAnimation so the first frame already runs with the given
        // duration and listener.
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
