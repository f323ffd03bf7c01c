/*
 * Empty animator listener that setupViews attaches to the icon bounce animation; it reacts to
 * nothing.
 */
package multi.parallel.dualspace.cloner.components.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationEnd(Animator animation) {
    }

    public AnimationEndListener() {
    }
}
