package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * Whether the repositories are syncing, and how the last sync ended: the repositories the sync
 * asks, the one it is at, and how many local changes still wait to be sent.
 */
class SyncStatus @JvmOverloads constructor(
    val isSyncing: Boolean,
    val error: SyncError?,
    val queriedRepositories: List<Repository.Type> = emptyList(),
    val currentRepository: Repository.Type? = null,
    val unsyncedObjectIdsCount: Int = 0
) {
    val isRunning: Boolean get() = isSyncing
    val syncError: SyncError? get() = error

    fun interface Listener {
        fun onStatusChanged(status: SyncStatus)
    }
}

/**
 * The syncs the app runs; the community's is the one of the user's content.
 */
enum class SyncAuthority { COMMUNITY }
