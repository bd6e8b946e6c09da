package com.zendelix.showcase.framework.animation

import android.view.View
import androidx.core.util.Pair

/**
 * Names for shared element transitions: one per shown object, so that a view on one page and
 * the view of the same object on the next are paired.
 */
object TransitionNames {

    @JvmStatic
    fun transitionName(prefix: String?, id: String): String = if (prefix.isNullOrEmpty()) "transition_$id" else "${prefix}_$id"

    /**
     * A page or view whose views take part in a shared element transition.
     */
    interface SharedElementsHost {
        fun getSharedElements(vararg extras: Any?): List<Pair<View, String>>
    }
}
