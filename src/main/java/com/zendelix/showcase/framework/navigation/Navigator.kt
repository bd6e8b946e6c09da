package com.zendelix.showcase.framework.navigation

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * The app's module navigation, which the main activity provides.
 */
interface Navigator {

    /**
     * Closes the module on top, or leaves the app from the first one.
     */
    fun handleBack(): Boolean

    /**
     * Opens a module on top of the current one; back returns to it.
     */
    fun open(fragment: Fragment, tag: String?)

    /**
     * Shows the module with the key, handing it the intent's extras as its `intent_data`; false
     * when there is no such module.
     */
    fun switchToModule(key: String, intent: Intent?): Boolean

    /**
     * Whether the module with the key shows or waits on the back stack.
     */
    fun hasModule(key: String): Boolean

    /**
     * Closes all the modules opened on top of the current bottom-bar module.
     */
    fun clearBackStack()
}
