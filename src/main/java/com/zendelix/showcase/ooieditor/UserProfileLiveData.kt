/*
 * Holds the user profile stored under the default local profile id as an edit view model,
 * reachable only through its companion SingletonHolder. It listens for profile updates with any id
 * and for sync-manager resets, and always reports itself as not enabled. Its reload forces a
 * profile sync and waits for the next data delivery before calling back.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.IntentFilter
import com.zendelix.framework.SingletonHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.icons.RepositorySync

class UserProfileLiveData private constructor(application: Application) :
    OoiEditViewModel<User>(
        application,
        RepositoryManager.instance(application).userProfile,
        foreignRepository = null,
        ooiId = UserProfileRepository.userProfileDefaultLocalId(),
        initialArgs = null,
        intentFilters = arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        )
    ) {

    /**
     * Always false, whatever the base class would report.
     */
    override val isEnabled: Boolean
        get() = false

    override fun applyChanges(data: User, block: (OoiDetailedBuilder<*, *>) -> Unit): User {
        return data.newBuilder().apply {
            block.invoke(this)
        }.build()
    }

    // Calls back once, after the forced sync and the data reload are both done, or as soon as the sync fails
    fun reload(callback: () -> Unit) {
        // These flags are shared by the two callbacks below. Whichever finishes last fires the
        // callback, and called keeps it from firing twice.
        var synced = false
        var reloaded = false

        var called = false

        RepositorySync.sync(
            RepositoryManager.instance(app),
            SyncTrigger.FORCED,
            activeRepository.type
        ) {
            synced = true
            // A non-null result ends the wait at once, while null waits for the reload. For
            // example, if the sync succeeds first, only synced is set, and the later observer call
            // sees synced and calls back.
            if (!called && (reloaded || it != null)) {
                called = true
                callback.invoke()
            }
        }

        // If the data arrives before the sync ends, only reloaded is set here, and the sync
        // callback fires the callback instead.
        LiveDataUtils.observe(this) {
            reloaded = true
            if (!called && synced) {
                called = true
                callback.invoke()
            }
        }
    }

    companion object : SingletonHolder<UserProfileLiveData, Application>(::UserProfileLiveData)
}
