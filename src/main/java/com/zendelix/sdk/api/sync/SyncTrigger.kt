package com.zendelix.sdk.api.sync

/**
 * Why a sync runs: the user's changes, or a forced sync that fetches every object again.
 */
enum class SyncTrigger { USER, FORCED }
