package com.zendelix.showcase.framework.icons

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

object RepositorySync {

    /**
     * Syncs the repository of the type; the callback gets the error that stopped it, or null.
     */
    @JvmStatic
    fun sync(repositoryManager: RepositoryManager, trigger: SyncTrigger, type: Repository.Type, callback: (Any?) -> Unit) {
        repositoryManager.sync(trigger, type) { callback(it) }
    }
}
