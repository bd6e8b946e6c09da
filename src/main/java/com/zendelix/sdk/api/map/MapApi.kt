/*
 * Builds GET requests for the map endpoints under platform/map (alerts, audio guides, images,
 * webcams), adds the query's parameters to each, and wraps them as typed requests with optional
 * caching options. Image and webcam snippets are decoded straight from the response. Alerts and
 * audio guides take two steps: an ID list is fetched first, then those IDs are passed to the
 * contents module to load full detailed objects. Each method without caching options calls its
 * twin with null, and defaultCachingOptions supplies the class's own caching defaults.
 */
package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.MapModule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.chain
import okhttp3.Request

class MapApi(
    oa: OAX,
    configuration: Configuration,
) : BaseApiX(oa, configuration),
    MapModule {

    /**
     * The single-argument overloads pass null caching options, so createBaseRequest alone decides
     * how caching is handled.
     */
    override fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAlertsIds(query, null)
    }

    override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAlerts(query, null)
    }

    override fun loadAlertsIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The response is decoded as a list of ID lists, not as one ID list.
        val alertsRequest = createBaseRequest(
            createAlertsRequest(query),
            object : TypeReference<List<IdListResponse>>() {},
            cachingOptions,
        )
        // The endpoint answers with a list; only its single entry is used
        return RequestFactory.createSingleResultRequest(alertsRequest).transform { it }
    }

    override fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        // The second request starts only after the ID list arrives. A null response or null ids
        // turns into an empty list, so loadOois gets no IDs instead of null. Both steps use the
        // same caching options.
        return loadAlertsIds(query, cachingOptions).chain { idListResponse: IdListResponse? ->
            oa.contents().loadOois(idListResponse?.ids ?: emptyList(), cachingOptions)
        }
    }

    override fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAudioGuideIds(query, null)
    }

    override fun loadAudioGuideIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        val audioguidesRequest = createBaseRequest(
            createAudioGuidesRequest(query),
            object : TypeReference<List<IdListResponse>>() {},
            cachingOptions,
        )
        // The endpoint answers with a list; only its single entry is used
        return RequestFactory.createSingleResultRequest(audioguidesRequest).transform { it }
    }

    override fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAudioGuides(query, null)
    }

    override fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        // Works like loadAlerts: a null ID response gives an empty ID list, and the caching
        // options are reused for the content load.
        return loadAudioGuideIds(query, cachingOptions).chain { idListResponse: IdListResponse? ->
            oa.contents().loadOois(idListResponse?.ids ?: emptyList(), cachingOptions)
        }
    }

    override fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>> {
        return loadImageSnippets(query, null)
    }

    override fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<ImageSnippet>> {
        // Snippets are decoded straight into a list, with no follow-up request by ID.
        return createBaseRequest(
            createImagesRequest(query),
            object : TypeReference<List<ImageSnippet>>() {},
            cachingOptions,
        )
    }

    override fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>> {
        return loadWebcamSnippets(query, null)
    }

    override fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<WebcamSnippet>> {
        return createBaseRequest(
            createWebcamsRequest(query),
            object : TypeReference<List<WebcamSnippet>>() {},
            cachingOptions,
        )
    }

    private fun createAudioGuidesRequest(query: MapQuery): Request {
        // The query's parameters are added after the fixed path segments, so the URL ends in
        // platform/map/audioguide followed by those parameters.
        val builder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("audioguide")
        )
        return createHttpGet(builder)
    }

    private fun createAlertsRequest(query: MapQuery): Request {
        val builder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("alerts")
        )
        return createHttpGet(builder)
    }

    private fun createImagesRequest(query: MapQuery): Request {
        val builder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("images")
        )
        return createHttpGet(builder)
    }

    private fun createWebcamsRequest(query: MapQuery): Request {
        val builder = query.appendAsParams(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("webcams")
        )
        return createHttpGet(builder)
    }

    /**
     * The getter builds a new CachingOptions object on each access, with maxStale 1800 and the
     * UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(1800)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }
}
