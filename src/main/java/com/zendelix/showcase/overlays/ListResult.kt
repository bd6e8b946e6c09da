package com.zendelix.showcase.overlays

import com.zendelix.sdk.api.filter.FilterSuggestion

/**
 * The items a list has loaded, how many there are in all, and the suggestions that narrow them.
 */
class ListResult<T>(val items: List<T>, val paging: Paging, val suggestions: List<FilterSuggestion> = emptyList()) {
    class Paging(val totalCount: Int)
}
