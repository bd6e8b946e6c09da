/*
 * Loads a content's reach report, optionally through the cache; the shorter overload passes null
 * for the caching options.
 */
package com.zendelix.sdk.api.contentreach

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.ContentReachModule
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachReport

/**
 * The reach report of a content: `contents/{id}/reach`.
 */
class ContentReachApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ContentReachModule {

    override fun loadReport(id: String?): BaseRequest<ContentReachReport> = loadReport(id, null)

    /**
     * No id needs no request.
     */
    override fun loadReport(id: String?, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport> {
        // A null id and an empty id both lead to a request that answers null.
        if (id.isNullOrEmpty()) return ResultRequest(null)
        val uriBuilder = getBaseUriBuilder().appendPath("contents").appendPath(id).appendPath("reach")
        // Caching options go to the parsed request as given, and the body is read as one
        // ContentReachReport with the shared validating mapper.
        return createParsedRequest(createHttpGet(uriBuilder), cachingOptions) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, ContentReachReport::class.java)
        }
    }
}
