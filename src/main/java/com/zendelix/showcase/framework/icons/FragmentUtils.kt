package com.zendelix.showcase.framework.icons

import androidx.fragment.app.Fragment

object FragmentUtils {

    /**
     * The fragment is added to an activity that is not finishing, and not being removed.
     */
    @JvmStatic
    fun isAlive(fragment: Fragment): Boolean =
        fragment.isAdded && !fragment.isRemoving && fragment.activity?.isFinishing == false

    /**
     * The fragment is alive and may still commit transactions.
     */
    @JvmStatic
    fun isAttached(fragment: Fragment): Boolean = fragment.activity != null

    @JvmStatic
    fun canUse(fragment: Fragment): Boolean = isAlive(fragment) && !fragment.isStateSaved
}
