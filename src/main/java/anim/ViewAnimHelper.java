package anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** Small view animations shared by the screens. */
public class ViewAnimHelper {

    /** Fades the view from one alpha to another while it moves vertically from one offset to another. */
    public static void animateAlphaTranslation(View view, float fromAlpha, float toAlpha, float fromY, float toY,
                                               long duration, Animator.AnimatorListener listener) {
        // A null view starts nothing and the listener never hears of it.
        if (view == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        // Property animators set the view's real alpha and translationY, so the end values stay
        // after the set finishes.
        set.playTogether(ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }
}
