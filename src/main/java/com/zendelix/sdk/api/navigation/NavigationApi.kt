/*
 * Gets a navigation route from the server, either for an item id the server knows or for a GeoJSON
 * line sent as the request body. For ids that SyncUtils treats as local, the GeoJSON is first read
 * from the local data source and then chained into the line-based request. The private Requests
 * class does all URI building and parsing, and both forms share one set of query parameters. The
 * timeout configuration is only stored here and handed back.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.NavigationModule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.utils.UriBuilder

class NavigationApi(
    oa: OAX,
    configuration: Configuration,
    private val localDataSource: LocalNavigationDataSource
) : NavigationModule {

    /**
     * Starts at 10 s for connect, write and read, and setConfiguration replaces it as a whole.
     */
    private var navigationConfiguration = NavigationConfiguration(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT)

    /**
     * Only this private instance carries the BaseApiX request helpers; NavigationApi itself
     * implements just the module interface.
     */
    private val requests = Requests(oa, configuration)

    override fun getConfiguration(): NavigationConfiguration = navigationConfiguration

    override fun setConfiguration(configuration: NavigationConfiguration) {
        navigationConfiguration = configuration
    }

    /**
     * The server knows no local id: the route of such an item follows its stored line.
     */
    override fun loadNavigationGeoJson(id: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        if (SyncUtils.isLocalId(id)) localDataSource.loadGeoJson(id).chain { requests.byLine(it, query) } else requests.byId(id, query)

    override fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        requests.byLine(geoJson, query)

    /**
     * The server's navigation endpoint: GET navigation/<id>, or POST navigation with the line.
     */
    private class Requests(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration) {

        // Both requests build their URI with uri(query), so the id form and the line form always
        // carry the same parameters.
        fun byId(id: String, query: NavigationQuery) = createParsedRequest(createHttpGet(uri(query).appendPath(id)), null, ::parse)

        // The line's JSON is sent as the POST body.
        fun byLine(geoJson: GeoJson, query: NavigationQuery) = createParsedRequest(createHttpPost(uri(query), geoJson.json), null, ::parse)

        private fun uri(query: NavigationQuery): UriBuilder {
            // sources is always sent, even for an empty set, as comma-joined raw values in the
            // set's iteration order: two sources with raw values a and b give `sources=a,b`.
            val builder = getBaseUriBuilder().appendPath("navigation")
                .appendQueryParameter("sources", query.sources.joinToString(",") { it.rawValue })
                .appendQueryParameter("skipSnapToNetwork", query.skipSnapToNetwork.toString())
            // Profile, speed and fallback language are appended only when set; speed goes out
            // through Double.toString, so 4.5 becomes `speed=4.5`.
            query.profile?.let { builder.appendQueryParameter("profile", it) }
            query.speed?.let { builder.appendQueryParameter("speed", it.toString()) }
            query.fallbackLanguageCode?.let { builder.appendQueryParameter("fallbackLanguage", it) }
            return builder
        }

        private fun parse(body: String) = ObjectMappers.getSharedValidatingMapper().readValue(body, GeoJsonFeatureCollection::class.java)
    }

    private companion object {
        const val DEFAULT_TIMEOUT = 10_000L
    }
}
