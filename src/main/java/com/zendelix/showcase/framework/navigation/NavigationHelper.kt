package com.zendelix.showcase.framework.navigation

import android.view.MenuItem
import androidx.fragment.app.Fragment

object NavigationHelper {

    /**
     * Shows the module where the user logs in.
     */
    @JvmStatic
    fun openLogin(fragment: Fragment) {
        (fragment.activity as? Navigator)?.switchToModule(LOGIN_MODULE, null)
    }

    private const val LOGIN_MODULE = "community"

    /**
     * A toolbar menu item that carries an intent starts it.
     */
    @JvmStatic
    fun handleMenuItem(fragment: Fragment, item: MenuItem): Boolean {
        val intent = item.intent ?: return false
        fragment.startActivity(intent)
        return true
    }
}
