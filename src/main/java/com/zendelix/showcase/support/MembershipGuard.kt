/*
 * Turns a fragment's observed user into callbacks that answer membership and feature questions,
 * and offers the same checks directly on a User. Each observer helper returns early for a detached
 * fragment. Otherwise it subscribes to UserViewModel.userOf through the fragment's
 * safeViewLifecycleOwner, so the callback follows the view's lifecycle and runs from the observer,
 * not at once. The Loaded helpers pass a filtered user or null, and the Present and Allowed
 * helpers reduce that to a Boolean.
 */
package com.zendelix.showcase.support

import com.zendelix.sdk.objects.ooi.FeatureFlag
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.icons.isMember
import com.zendelix.showcase.framework.icons.observe
import com.zendelix.showcase.support.viewmodel.UserViewModel

/**
 * Inspection helpers for user membership / feature flags.
 */
object MembershipGuard {

    //
    // Observers on Fragment's view lifecycle
    //

    @JvmStatic
    fun whenUserLoaded(fragment: BaseFragment, callback: (User?) -> Unit) {
        // A detached fragment gets no observer, so the callback is never invoked, not even with
        // null or false.
        if (fragment.isDetached) {
            return
        }

        observe(UserViewModel.userOf(fragment), fragment.safeViewLifecycleOwner) { user ->
            callback(user)
        }
    }

    @JvmStatic
    fun whenUserPresent(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        whenUserLoaded(fragment) { callback(it != null) }
    }

    @JvmStatic
    fun whenProUserLoaded(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        // Users whose membership is missing or not pro are passed on as null, the same as no user.
        observe(UserViewModel.userOf(fragment), fragment.safeViewLifecycleOwner) { user ->
            callback(user?.takeIf { it.membership?.isProUser() == true })
        }
    }

    @JvmStatic
    fun whenProUserPresent(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        whenProUserLoaded(fragment) { callback(it != null) }
    }

    @JvmStatic
    fun whenMemberLoaded(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        observe(UserViewModel.userOf(fragment), fragment.safeViewLifecycleOwner) { user ->
            callback(user?.takeIf { it.membership?.isMember() == true })
        }
    }

    @JvmStatic
    fun whenMemberPresent(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        whenMemberLoaded(fragment) { callback(it != null) }
    }

    @JvmStatic
    fun whenOfflineStorageAllowed(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        whenUserLoaded(fragment) {
            // Allowed when the user is pro or has the OFFLINE_STORAGE flag; a null user,
            // membership or flag set counts as false.
            val allowed = (it?.membership?.isProUser() ?: false) ||
                (it?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) ?: false)

            callback(allowed)
        }
    }

    @JvmStatic
    fun whenMyMapAllowed(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        whenUserLoaded(fragment) {
            // Same rule as offline storage, but with the MY_MAP flag.
            val allowed = (it?.membership?.isProUser() ?: false) ||
                (it?.featureFlags?.contains(FeatureFlag.MY_MAP) ?: false)

            callback(allowed)
        }
    }

    //
    // Observers on BaseDialogFragment's view lifecycle
    //

    @JvmStatic
    fun whenUserLoaded(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        // The dialog overloads repeat only the user, present and pro helpers for
        // BaseDialogFragment; this object has no member, offline storage or my map helpers for
        // dialogs.
        if (fragment.isDetached) {
            return
        }

        observe(UserViewModel.userOf(fragment), fragment.safeViewLifecycleOwner) { user ->
            callback(user)
        }
    }

    @JvmStatic
    fun whenUserPresent(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) {
        whenUserLoaded(fragment) { callback(it != null) }
    }

    @JvmStatic
    fun whenProUserLoaded(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        observe(UserViewModel.userOf(fragment), fragment.safeViewLifecycleOwner) { user ->
            callback(user?.takeIf { it.membership?.isProUser() == true })
        }
    }

    @JvmStatic
    fun whenProUserPresent(fragment: BaseDialogFragment, callback: (Boolean) -> Unit) {
        whenProUserLoaded(fragment) { callback(it != null) }
    }

    //
    // Direct checks on a user
    //

    @JvmStatic
    fun isProUser(user: User?) = user?.membership?.isProUser() == true

    /**
     * As with isProUser, a null user or membership gives false.
     */
    @JvmStatic
    fun isMember(user: User?) = user?.membership?.isMember() == true

    /**
     * Elvis binds tighter than ||, so this reads as (pro ?: false) || (flag ?: false), matching
     * whenOfflineStorageAllowed.
     */
    @JvmStatic
    fun hasOfflineStorage(user: User?) =
        user?.membership?.isProUser() ?: false || user?.featureFlags?.contains(FeatureFlag.OFFLINE_STORAGE) ?: false

    @JvmStatic
    fun hasMyMap(user: User?) =
        user?.membership?.isProUser() ?: false || user?.featureFlags?.contains(FeatureFlag.MY_MAP) ?: false

}
