package com.zendelix.sdk.api.sync.store.queue

/**
 * The local changes that wait for the next sync, by kind.
 */
object SyncEngineQueueStore {
    enum class Tag { CREATE, UPDATE, DELETE }
}
