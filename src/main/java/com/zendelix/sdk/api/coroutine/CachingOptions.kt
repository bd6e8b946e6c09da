package com.zendelix.sdk.api.coroutine

/**
 * How a request may use the cache: answers up to maxStale seconds old are served from it; with
 * UPDATE_BACKGROUND such an answer is also renewed in the background. The tag, when set, is the
 * cache key instead of the URL.
 */
class CachingOptions private constructor(val maxStale: Int, val policy: Policy, val tag: String?) {

    enum class Policy { UPDATE, UPDATE_BACKGROUND }

    fun newBuilder(): Builder = Builder().maxStale(maxStale).policy(policy).also { builder -> tag?.let { builder.tag(it) } }

    class Builder {
        private var maxStale = 0
        private var policy = Policy.UPDATE
        private var tag: String? = null

        fun maxStale(seconds: Int) = apply { maxStale = seconds }
        fun policy(policy: Policy) = apply { this.policy = policy }
        fun tag(tag: String) = apply { this.tag = tag }
        fun build() = CachingOptions(maxStale, policy, tag)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
