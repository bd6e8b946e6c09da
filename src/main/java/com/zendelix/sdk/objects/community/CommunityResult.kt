package com.zendelix.sdk.objects.community

/**
 * The answer of a community request: its data, or why there is none.
 */
class CommunityResult<T>(val data: T?, val error: Error?) {
    enum class Error { NOT_LOGGED_IN, NETWORK_ERROR }
}
