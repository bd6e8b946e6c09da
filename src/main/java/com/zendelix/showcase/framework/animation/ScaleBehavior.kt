/*
 * Shrinks a view as a snackbar or bottom sheet rises over the coordinator layout's bottom; each
 * move of such a view calls onDependentViewChanged, which sets the scale from how much of it
 * shows.
 */
package com.zendelix.showcase.framework.animation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar

/**
 * Scales its target down as a snackbar or bottom sheet below it rises, and back up as it goes.
 */
class ScaleBehavior(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * When set, this view is scaled instead of the behavior's own view.
     */
    var target: View? = null

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) =
        dependency is Snackbar.SnackbarLayout || (dependency.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is BottomSheetBehavior<*>

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val view = target ?: child
        // For a 1000 px parent and a 200 px tall dependency at y 900, covered is 100 and the scale
        // is 0.5.
        val covered = (parent.height - dependency.y).coerceIn(0f, dependency.height.toFloat())
        val scale = if (dependency.height == 0) 1f else 1f - covered / dependency.height
        view.scaleX = scale
        view.scaleY = scale
        return true
    }
}
