package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Sends requests over HTTP and keeps the answers to GETs in the ApiCache. An answer no older than the
 * options' maxStale seconds is served from the cache; with UPDATE_BACKGROUND it is also renewed in
 * the background. A failed request gives null.
 */
class ApiCacheRequestDelegate(context: Context) : RequestDelegate {

    private val cache = ApiCache.instance(context)

    override fun execute(request: Request, cachingOptions: CachingOptions?): String? {
        if (request.method != "GET") return fetch(request, null)
        val key = cachingOptions?.tag ?: request.url.toString()
        val cached = cache[key]
        if (cached != null && cachingOptions != null && cached.isYoungerThan(cachingOptions.maxStale)) {
            if (cachingOptions.policy == CachingOptions.Policy.UPDATE_BACKGROUND) {
                backgroundScope.launch { fetch(request, key) }
            }
            return cached.body
        }
        return fetch(request, key)
    }

    private fun fetch(request: Request, key: String?): String? = try {
        client.newCall(request).execute().use { response ->
            response.body?.string()?.takeIf { response.isSuccessful }?.also { body -> key?.let { cache.put(it, body) } }
        }
    } catch (e: IOException) {
        null
    }

    companion object {
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
