package com.zendelix.showcase.search.filter

import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterSuggestion
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource

/**
 * A choice of the filter panel.
 */
interface FilterItem {
    val title: String

    /** Whether it narrows the items already loaded rather than the server's search. */
    val isLocal: Boolean

    /** The data source that the choice makes of the list's current one. */
    fun toDataSource(current: DataSource?): DataSource
}

/**
 * A suggestion of the server's filter search: choosing it sets its parameters on the search, or
 * takes them off again when the search has them already.
 */
class BackendFilterItem(val suggestion: FilterSuggestion?) : FilterItem {
    override val title get() = suggestion?.title.orEmpty()

    override val isLocal get() = false

    override fun toDataSource(current: DataSource?): DataSource {
        val builder = (current as? FilterDataSource)?.filterQuery?.newBuilder() ?: FilterQueryX.builder()
        suggestion?.parameters?.forEach { if (suggestion.isActive) builder.remove(it.name) else builder.parameter(it.name, it.value) }
        return FilterDataSource(builder.build())
    }
}
