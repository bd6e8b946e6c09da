package com.zendelix.sdk.api.search

/**
 * The parameters of the platform's search suggestions.
 */
class SearchQuery {
    enum class ParameterName(@JvmField val mRawValue: String) {
        SUGGEST_TYPE("suggestType"),
    }
}
