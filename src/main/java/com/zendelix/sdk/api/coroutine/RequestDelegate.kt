package com.zendelix.sdk.api.coroutine

import okhttp3.Request

/**
 * Sends a request and gives the body of a successful answer, or null.
 */
interface RequestDelegate {
    fun execute(request: Request, cachingOptions: CachingOptions?): String?
}
