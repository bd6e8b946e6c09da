package com.zendelix.sdk.api.sync.store.objects

/**
 * An id on the server with the time its object last changed.
 */
class ResultIdObject(val id: String, val lastModifiedAt: String)
