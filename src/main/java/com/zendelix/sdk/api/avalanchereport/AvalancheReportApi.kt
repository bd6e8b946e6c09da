/*
 * Builds requests for avalanche reports on top of BaseApi. One GET on the avalanche/regions path
 * yields an ID list. The snippet and full-report loaders page through that ID list and hand each
 * block of IDs to oa.contents() to fetch the objects. Overloads without caching options pass null
 * for them.
 */
package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.AvalancheReportModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.transform
import okhttp3.Request

class AvalancheReportApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), AvalancheReportModule {

    override fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse> {
        return loadAvalancheReportIds(query, null)
    }

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet> {
        return loadAvalancheReportSnippets(query, null)
    }

    override fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport> {
        return loadAvalancheReports(query, null)
    }

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // The query's parameters go into the URL, the JSON body is read as a Response of
        // IdListResponse, and the caching options are passed on unchanged, null included.
        val baseRequest = createBaseRequest(
            request = createAvalancheRegionsRequest(query),
            typeReference = object : TypeReference<Response<IdListResponse, IdListResponse>>() {},
            cachingOptions = cachingOptions
        )
        // The identity transform keeps the IdListResponse as it is and only adapts the
        // single-result request to the BaseRequest return type.
        return RequestFactory.createSingleResultRequest(baseRequest)
            .transform { it }
    }

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet> {
        // Each page first requests a block of IDs through loadAvalancheReportIds, with the query
        // narrowed by newBlockQuery(count, startIndex), then loads snippets for exactly those IDs.
        // The same caching options apply to both steps.
        return RequestFactory.createChainedPagerRequest(
            count = query.count,
            chainedRequestProvider = { ids -> oa.contents().loadAvalancheReportSnippets(ids, cachingOptions) },
            idsResultRequestProvider = { count, startIndex ->
                @Suppress("NAME_SHADOWING")
                val query = query.newBlockQuery(count, startIndex)
                loadAvalancheReportIds(query, cachingOptions)
            }
        )
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport> {
        // This uses the same two-step paging as the snippet loader, but the IDs are resolved to
        // full AvalancheReport objects.
        return RequestFactory.createChainedPagerRequest(
            count = query.count,
            chainedRequestProvider = { ids -> oa.contents().loadAvalancheReports(ids, cachingOptions) },
            idsResultRequestProvider = { count, startIndex ->
                @Suppress("NAME_SHADOWING")
                val query = query.newBlockQuery(count, startIndex)
                loadAvalancheReportIds(query, cachingOptions)
            }
        )
    }

    /**
     * IDs are served by the avalanche/regions path, and the query appends its own parameters to
     * that base URL.
     */
    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        val urlBuilder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("avalanche")
                .appendPath("regions")
        )

        return createHttpGet(urlBuilder)
    }

    /**
     * A new options object is built on every access, allowing responses up to 30 * 60 = 1800
     * seconds (30 minutes) stale under the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(30 * 60)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }
}
