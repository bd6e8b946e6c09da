package com.zendelix.showcase.announcements

import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication

/**
 * Tells whether the navigation is enabled, either by the build resources or by the app settings.
 */
object NavigationEnabler {

    /**
     * `true` if the navigation is enabled, `false` otherwise.
     */
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val appSettings = OAApplication.getAppSettings(context)

        // The build resource flag wins outright. Missing app settings count as disabled, so only
        // the resource flag decides then.
        return context.resources.getBoolean(R.bool.navigation__enabled) || appSettings?.isNavigationEnabled == true
    }

}
