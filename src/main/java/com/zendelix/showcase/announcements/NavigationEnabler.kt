package com.zendelix.showcase.announcements

import android.content.Context
import com.zendelix.navigation.R

/**
 * Whether the navigation is enabled (smallest version for the planner; the navigation work owns
 * the full one).
 */
object NavigationEnabler {
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.navigation__enabled)
}
