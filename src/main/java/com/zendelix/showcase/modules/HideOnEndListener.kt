/*
 * Hides the tour planner's tools card by setting it to View.GONE when an animation ends, unless
 * keepVisible is true; the repeat, cancel and start callbacks do nothing.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

class HideOnEndListener(
    private val keepVisible: Boolean,
    private val fragment: TourPlannerFragment
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        if (!keepVisible) {
            fragment.toolsCardView?.visibility = View.GONE
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
        // Nothing
    }

    override fun onAnimationCancel(animation: Animator) {
        // Nothing
    }

    override fun onAnimationStart(animation: Animator) {
        // Nothing
    }

}
