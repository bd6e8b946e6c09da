/*
 * Builds the view model for editing a Track. It hands the OoiEditViewModel base the tracks and
 * foreign tracks repositories, the id, the initial arguments and a set of broadcast filters. Edits
 * are applied by rebuilding the Track through its builder.
 */
package com.zendelix.showcase.ooieditor

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

class TrackLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : OoiEditViewModel<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * With an id, the view model listens for both sync-reset actions and for updates and
         * deletes of that one id in the tracks and foreign tracks repositories.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId)
        )
    } else {
        // Without an id, only the two resets and track updates and deletes under "*" are
        // registered; foreign tracks are not watched.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
        )
    }
) {
    // Runs block on a builder taken from data and returns what that builder builds, so the edits
    // reach the caller only through the returned Track.
    override fun applyChanges(data: Track, block: OoiDetailedBuilder<*, *>.() -> Unit): Track {
        val builder = data.newBuilder()
        builder.block()
        return builder.build()
    }
}
