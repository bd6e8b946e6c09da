/*
 * Loads contents by id in snippet or verbose form, and also loads related contents and
 * availability. All list loads go through load, which returns at once when there are no ids. It
 * lets the configured contents data source answer when every id is local, and otherwise sends one
 * GET with the ids comma-joined and a display parameter. The public list methods differ only in
 * the display value and in the type the response is parsed into.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.ContentsModule
import com.zendelix.sdk.OABase
import com.zendelix.sdk.AvailabilityModule
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.filter.FilterAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Loads contents by their ids, as snippets or whole, in the order of the ids.
 */
class ContentsApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ContentsModule {

    /**
     * Verbose form, e.g. ids ['a','b'] request contents/a,b?display=verbose.
     */
    override fun loadOois(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> =
        load(ids, VERBOSE, object : TypeReference<Response<OoiDetailed, OoiDetailed>>() {}, cachingOptions)

    /**
     * Snippet form; the other snippet loads below differ only in their result type.
     */
    override fun loadSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>> =
        load(ids, SNIPPET, object : TypeReference<Response<OoiSnippet, OoiSnippet>>() {}, cachingOptions)

    override fun loadChallengeSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeSnippet>> =
        load(ids, SNIPPET, object : TypeReference<Response<ChallengeSnippet, ChallengeSnippet>>() {}, cachingOptions)

    override fun loadChallenges(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<Challenge>> =
        load(ids, VERBOSE, object : TypeReference<Response<Challenge, Challenge>>() {}, cachingOptions)

    override fun loadAvalancheReportSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReportSnippet>> =
        load(ids, SNIPPET, object : TypeReference<Response<AvalancheReportSnippet, AvalancheReportSnippet>>() {}, cachingOptions)

    override fun loadAvalancheReports(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReport>> =
        load(ids, VERBOSE, object : TypeReference<Response<AvalancheReport, AvalancheReport>>() {}, cachingOptions)

    /**
     * Asks loadChallenges for a one-element list without caching options and narrows that list to
     * a single result.
     */
    override fun loadChallenge(id: String): BaseRequest<Challenge> =
        RequestFactory.createSingleResultRequest(loadChallenges(listOf(id), null))


    /** The same request as the availability module's. */
    override fun loadAvailability(id: String, type: OoiType): BaseRequest<List<Availability>> =
        availability().loadAvailabilities(id, type)

    /**
     * Related contents are paged by startIndex and count, and both are always sent.
     */
    override fun loadRelated(query: RelatedQuery, startIndex: Int, count: Int): BaseRequest<FilterAnswer> {
        // Types are joined by commas, so CONDITIONS and COMMENTS give type=conditions,comments; a
        // null sortBy is passed on as null.
        val uriBuilder = getBaseUriBuilder().appendPath("contents").appendPath(query.id.orEmpty()).appendPath("related")
            .appendQueryParameter("type", query.types.joinToString(",") { it.rawValue })
            .appendQueryParameter("sortBy", query.sortBy?.rawValue)
            .appendQueryParameter("startIndex", startIndex.toString())
            .appendQueryParameter("count", count.toString())
        // Related contents are loaded without caching options.
        return createParsedRequest(createHttpGet(uriBuilder), null) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, FilterAnswer::class.java)
        }
    }

    /**
     * A new AvailabilityApi on each call, sharing this API's configuration.
     */
    override fun availability(): AvailabilityModule = AvailabilityApi(oa, configuration)

    /**
     * No ids need no request; local ids, which the server does not know, are answered by the
     * configuration's contents data source.
     */
    private fun <T> load(
        ids: List<String>?,
        display: String,
        typeReference: TypeReference<Response<T, T>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // A null or empty list is answered with an empty list right away.
        if (ids.isNullOrEmpty()) return ResultRequest(emptyList())
        // The data source answers only when every id is local. A mix of local and server ids goes
        // to the server, and so do local ids when no data source is configured.
        configuration.contentsDataSource?.takeIf { ids.all(SyncUtils::isLocalId) }?.let { return it.loadContents(ids, typeReference) }
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendPath(ids.joinToString(","))
            .appendQueryParameter("display", display)
        // The response is parsed with the caller's type reference, and the caching options are
        // passed through.
        return createBaseRequest(createHttpGet(uriBuilder), typeReference, cachingOptions)
    }

    private companion object {
        /**
         * Values of the display query parameter.
         */
        const val SNIPPET = "snippet"
        const val VERBOSE = "verbose"
    }
}
