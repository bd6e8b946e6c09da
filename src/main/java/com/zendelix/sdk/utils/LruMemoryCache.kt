package com.zendelix.sdk.utils

import android.util.LruCache

/**
 * Values by key in memory, at most [maxSize] of them; the least recently used go first.
 */
class LruMemoryCache<K : Any, V : Any>(maxSize: Int) {
    private val cache = LruCache<K, V>(maxSize)

    fun get(key: K): V? = cache.get(key)

    fun put(key: K, value: V) {
        cache.put(key, value)
    }
}
