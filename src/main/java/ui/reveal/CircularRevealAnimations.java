/*
 * Builds a circular reveal for a Material CircularRevealWidget. One animator drives the widget's
 * RevealInfo while the framework clip reveal runs alongside it. A matching listener builds the
 * widget's reveal cache at start and destroys it at end, and the caller attaches it to the
 * returned animator.
 */
package ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

public final class CircularRevealAnimations {

    /**
     * The current RevealInfo is read before anything starts, so its radius is the start radius; a
     * null one throws IllegalStateException. The centre is truncated for the framework call, for
     * example 10.7 becomes 10.
     */
    public static Animator createRevealAnimator(final CircularRevealWidget revealView, float x, float y,
                                                float endRadius) {
        ObjectAnimator revealInfoAnimator = ObjectAnimator.ofObject(
                revealView,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                new CircularRevealWidget.RevealInfo(x, y, endRadius));

        CircularRevealWidget.RevealInfo revealInfo = revealView.getRevealInfo();
        if (revealInfo == null) {
            throw new IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this.");
        }

        Animator circularRevealAnimator = ViewAnimationUtils.createCircularReveal(
                (View) revealView,
                (int) x,
                (int) y,
                revealInfo.radius,
                endRadius);

        // Both animators play together, so the widget's own reveal state and the view's clip
        // advance side by side.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(revealInfoAnimator, circularRevealAnimator);
        return animatorSet;
    }

    /**
     * The cache built at start is released in onAnimationEnd, which Animator also calls after a
     * cancel.
     */
    public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget revealView) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                revealView.buildCircularRevealCache();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealView.destroyCircularRevealCache();
            }
        };
    }
}
