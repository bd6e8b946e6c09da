package com.zendelix.sdk

import android.content.Context
import java.util.WeakHashMap

/**
 * The answers of the API server kept in memory by key, one cache per application.
 */
class ApiCache {

    class Entry(val body: String, val time: Long) {
        fun isYoungerThan(seconds: Int) = System.currentTimeMillis() - time < seconds * 1000L
    }

    private val entries = HashMap<String, Entry>()

    @Synchronized
    operator fun get(key: String): Entry? = entries[key]

    @Synchronized
    fun put(key: String, body: String) {
        entries[key] = Entry(body, System.currentTimeMillis())
    }

    @Synchronized
    fun evict(predicate: (key: String) -> Boolean) {
        entries.keys.removeAll(predicate)
    }

    @Synchronized
    fun evictAll() {
        entries.clear()
    }

    companion object {
        private val instances = WeakHashMap<Context, ApiCache>()

        @JvmStatic
        fun instance(context: Context): ApiCache = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { ApiCache() }
        }
    }
}
