package com.zendelix.showcase.core

import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.ooieditor.UserProfileLiveData

object UserHelper {

    /**
     * Hands the logged-in user's profile (null without one) to the callback, while the fragment is
     * still there.
     */
    @JvmStatic
    fun withCurrentUser(fragment: Fragment, callback: (User?) -> Unit) {
        val profile = UserProfileLiveData.get(fragment.requireActivity().application)
        LiveDataUtils.observeOnce(profile, fragment) { user -> if (FragmentUtils.isAlive(fragment)) callback(user) }
    }
}
