package com.zendelix.sdk.api.requests

import okhttp3.Request

/**
 * Says which requests a transformer applies to.
 */
fun interface RequestMatcher {
    fun match(request: Request): Boolean
}
