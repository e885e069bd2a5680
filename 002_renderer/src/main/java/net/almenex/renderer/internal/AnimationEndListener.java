/*
 * Ties one ValueAnimator to its SlidingPanelLayout so that, when that animator ends, the panel
 * forgets it and applies the final state through the callback.
 */
package net.almenex.renderer.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * The animator's end listener guards on identity: if a newer animation has already superseded it the
 * callback is a stale no-op.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final SlidingPanelLayout owner;
    public final ValueAnimator animator;
    public final PanelState callback;

    public AnimationEndListener(SlidingPanelLayout owner, ValueAnimator animator, PanelState callback) {
        this.owner = owner;
        this.animator = animator;
        this.callback = callback;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (owner.animator != animator) {
            return;
        }
        // The reference is cleared before applyState runs, so the panel holds no running animator
        // by then.
        owner.animator = null;
        owner.applyState(callback);
    }
}
