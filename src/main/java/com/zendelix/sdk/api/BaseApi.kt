/*
 * Gives the API implementations one way to build the server's URLs and OkHttp requests and wrap
 * them in lazy BaseRequests. A subclass builds a URL from getBaseUriBuilder and turns it into a
 * request with createHttpGet or createHttpPost. It then hands that request to createBaseRequest or
 * createParsedRequest together with a parser. Nothing is sent until the returned request loads;
 * then the configuration's request delegate sends it and the body is parsed.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.utils.UriBuilder
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The base of the API implementations: builds the server's URLs and GET requests, and turns them
 * into lazy requests that the configuration's request delegate sends and Jackson parses.
 */
abstract class BaseApi(protected val oa: OABase, protected val configuration: Configuration) {

    /**
     * The caching options of requests made without their own: by default, always ask the server.
     */
    open val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().build()

    /**
     * The API's base URL; with projectScoped, below the configuration's project.
     */
    protected fun getBaseUriBuilder(projectScoped: Boolean = true): UriBuilder {
        // The path grows by the segments api and v2, and with projectScoped also by project and
        // the configured project.
        val builder = UriBuilder(configuration.apiServer.value).appendPath("api").appendPath("v2")
        return if (projectScoped) builder.appendPath("project").appendPath(configuration.project) else builder
    }

    protected fun createHttpGet(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request =
        createRequestBuilder(uriBuilder, headers).build()

    /**
     * A POST of the body as JSON.
     */
    protected fun createHttpPost(uriBuilder: UriBuilder, body: Any?, headers: Map<String, String>? = null): Request =
        createRequestBuilder(uriBuilder, headers)
            .post(ObjectMappers.getSharedValidatingMapper().writeValueAsString(body).toRequestBody(JSON))
            .build()

    private fun createRequestBuilder(uriBuilder: UriBuilder, headers: Map<String, String>?): Request.Builder {
        // Each request carries the locale's language, plus the user agent and credentials when
        // they are configured.
        val builder = Request.Builder().url(uriBuilder.build())
            .header("Accept-Language", configuration.locale.language)
        configuration.userAgent?.let { builder.header("User-Agent", it) }
        configuration.credentials?.let { builder.header("Authorization", it) }
        // Caller headers are set last, and header replaces any header of the same name. This lets
        // a caller override User-Agent or Authorization; BuddyBeaconApi puts in a bearer token
        // this way.
        headers?.forEach { (name, value) -> builder.header(name, value) }
        return builder
    }

    /**
     * For answers shaped as {"contents": [...]}, only the contents list is kept as the result.
     */
    protected fun <T, U> createBaseRequest(
        request: Request,
        typeReference: TypeReference<Response<T, U>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = createParsedRequest(request, cachingOptions) { body ->
        ObjectMappers.getSharedValidatingMapper().readValue(body, typeReference).contents
    }

    /**
     * The JVM name keeps this overload apart from the one above, whose erased signature is the
     * same.
     */
    @JvmName("createBaseListRequest")
    protected fun <T> createBaseRequest(
        request: Request,
        typeReference: TypeReference<List<T>>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> = createParsedRequest(request, cachingOptions) { body ->
        ObjectMappers.getSharedValidatingMapper().readValue(body, typeReference)
    }

    /**
     * oa becomes the request's scope only when it is a CoroutineScope, as OA is.
     */
    protected fun <T> createParsedRequest(
        request: Request,
        cachingOptions: CachingOptions?,
        parse: (String) -> T
    ): BaseRequest<T> = object : BaseRequest<T>(oa as? CoroutineScope) {
        // With no request delegate, or when it returns null, the result is null and parse is never
        // called. Requests made without caching options use defaultCachingOptions.
        override fun load(): T? =
            configuration.requestDelegate?.execute(request, cachingOptions ?: defaultCachingOptions)?.let(parse)
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
