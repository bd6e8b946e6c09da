package com.zendelix.sdk.api

/**
 * Work that a request runs off the main thread.
 */
fun interface Block<T> {
    fun get(): T?
}
