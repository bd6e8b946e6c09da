/*
 * Chains path segments and query parameters onto a base URL through one OkHttp builder, then
 * builds the URL.
 */
package com.zendelix.sdk.utils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds a URL from a base, path segments and query parameters, encoding each.
 */
class UriBuilder(baseUrl: String) {
    /**
     * Throws IllegalArgumentException when the base is not a well-formed http or https URL.
     */
    private val builder = baseUrl.toHttpUrl().newBuilder()

    fun appendPath(segment: String) = apply { builder.addPathSegment(segment) }

    fun appendQueryParameter(name: String, value: String?) = apply { builder.addQueryParameter(name, value) }

    fun build(): HttpUrl = builder.build()

    companion object {
        // Example: separator "," with tokens 1 and 2 and toString as the transform gives "1,2".
        @JvmStatic
        fun <T> joinTokens(separator: String, tokens: Iterable<T>, transform: (T) -> String): String =
            tokens.joinToString(separator, transform = transform)
    }
}
