/*
 * Builds a fade-out animator that moves a target's alpha property from its current value down to
 * zero over the given duration. When the animation finishes, it reports through a one-method
 * callback interface. The animator is returned unstarted, so the caller must call start().
 */
package com.github.drabedor.showcaseview.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

public class AnimationFactory {
    public static ObjectAnimator fadeOut(Object target, int duration, final AnimationEndListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "alpha", 0f);
        anim
            .setDuration(duration).addListener(new AnimatorListenerAdapter() {

                @Override
                public void
                onAnimationEnd(Animator animator) {
                    // The listener is called without a null check, so callers must pass a non-null
                    // listener.
                    listener.onAnimationEnd();
                }
            });
        return anim;
    }

    public static interface AnimationEndListener {
        void onAnimationEnd();
    }

}
