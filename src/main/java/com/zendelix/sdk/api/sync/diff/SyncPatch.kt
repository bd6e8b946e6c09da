package com.zendelix.sdk.api.sync.diff

/**
 * A field that a local update changed: its name and new value.
 */
class SyncPatch(val field: String, val value: Any?)
