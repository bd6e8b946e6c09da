package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Told when a sub-module that the fragment pushed on its child back stack under a name is popped.
 */
abstract class ModuleResultListener(private val fragment: Fragment) {

    abstract fun onModuleResult(context: String, moduleTag: String, callbackStatus: Int, reason: Int)

    fun createListener(backStackName: String): FragmentManager.OnBackStackChangedListener {
        var open = false
        return FragmentManager.OnBackStackChangedListener {
            val manager = fragment.childFragmentManager
            val isOpen = (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == backStackName }
            if (open && !isOpen) onModuleResult(fragment.javaClass.simpleName, backStackName, 0, 0)
            open = isOpen
        }
    }
}
