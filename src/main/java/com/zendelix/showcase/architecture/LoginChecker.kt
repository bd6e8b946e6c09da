package com.zendelix.showcase.architecture

import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.icons.FragmentUtils

/**
 * Asks the community whether a user is logged in, and tells the fragment while it is still there.
 */
object LoginChecker {

    @JvmStatic
    fun checkLoggedIn(fragment: Fragment, callback: (Boolean) -> Unit) {
        OAX(fragment.requireContext().applicationContext).communityX().user().autoLogin().async { result ->
            if (FragmentUtils.isAlive(fragment)) callback(result?.isSuccess == true)
        }
    }
}
