package com.zendelix.sdk.api.filter

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.FilterModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class FilterApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), FilterModule {

    override fun loadSnippets(query: FilterQueryX, startIndex: Int, count: Int): BaseRequest<FilterAnswer> {
        val uriBuilder = query.newBuilder()
            .parameter(FilterQuery.ParameterName.START_INDEX.mRawValue, startIndex.toString())
            .parameter(FilterQuery.ParameterName.COUNT.mRawValue, count.toString())
            .build().appendAsParams(getBaseUriBuilder().appendPath("contents").appendPath("filter"))
        return createParsedRequest(createHttpGet(uriBuilder), null) { body ->
            ObjectMappers.getSharedValidatingMapper().readValue(body, FilterAnswer::class.java)
        }
    }
}

/**
 * One page of a filter search: its snippets, how many match in all, and the choices that narrow
 * the search.
 */
class FilterAnswer(val contents: List<OoiSnippet> = emptyList(), val totalCount: Int = 0, val suggestions: List<FilterSuggestion> = emptyList())

/**
 * A choice that narrows a filter search by its parameters; active when the search has them.
 */
class FilterSuggestion(val title: String = "", val isActive: Boolean = false, val parameters: List<Parameter> = emptyList()) : java.io.Serializable {
    class Parameter(val name: String = "", val value: String = "") : java.io.Serializable
}
