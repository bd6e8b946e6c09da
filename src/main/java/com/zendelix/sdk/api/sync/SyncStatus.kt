package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * Whether the repositories are syncing, and how the last sync ended.
 */
class SyncStatus(val isSyncing: Boolean, val error: SyncError?) {

    fun interface Listener {
        fun onStatusChanged(status: SyncStatus)
    }
}
