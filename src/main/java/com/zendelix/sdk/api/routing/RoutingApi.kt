/*
 * Loads routing data: the category tree for a content type, route lines between two points, and
 * the elevation of a single point. All three are GET requests under the routing path. Positions
 * are written with six decimals and the root locale, so the number format does not depend on the
 * device's language. The elevation call reuses the list-returning response type and keeps only its
 * first entry.
 */
package com.zendelix.sdk.api.routing

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import java.util.Locale

class RoutingApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), RoutingModule {

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> =
        createParsedRequest(createHttpGet(getBaseUriBuilder().appendPath("routing").appendPath("tree").appendQueryParameter("type", type.mRawValue)), null) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, CategoryTree::class.java)
        }

    override fun loadRoutes(sources: List<RoutingModule.RoutingSource>, query: RoutingQuery): BaseRequest<List<GeoJsonFeatureCollection>> {
        // sources and properties are always sent as comma-joined raw values, even when empty;
        // from, to, mode, profile and speed are appended only when set.
        val builder = getBaseUriBuilder().appendPath("routing")
            .appendQueryParameter("sources", sources.joinToString(",") { it.rawValue })
            .appendQueryParameter("properties", query.properties.joinToString(",") { it.rawValue })
        query.from?.let { builder.appendQueryParameter("from", position(it)) }
        query.to?.let { builder.appendQueryParameter("to", position(it)) }
        // The enum constant's name goes out in lower case under the root locale, so a constant
        // named ABC gives `mode=abc`.
        query.mode?.let { builder.appendQueryParameter("mode", it.name.lowercase(Locale.ROOT)) }
        query.profile?.let { builder.appendQueryParameter("profile", it) }
        query.speed?.let { builder.appendQueryParameter("speed", it.toString()) }
        return createBaseRequest(createHttpGet(builder), object : TypeReference<Response<GeoJsonFeatureCollection, GeoJsonFeatureCollection>>() {}, null)
    }

    override fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation> {
        val builder = getBaseUriBuilder().appendPath("routing").appendPath("elevation")
            .appendQueryParameter("point", position(location))
        // The server answers with a list. The wrapping request gives its first location, or null
        // when the list is empty or the load returns nothing.
        val single = createBaseRequest(createHttpGet(builder), object : TypeReference<Response<ApiLocation, ApiLocation>>() {}, null)
        return object : BaseRequest<ApiLocation>(oax) {
            override fun load(): ApiLocation? = single.sync()?.firstOrNull()
        }
    }

    /**
     * A latitude of 47.5 and a longitude of 11.25 give `47.500000,11.250000`. Locale.ROOT keeps
     * the decimal point where a device locale might write a comma.
     */
    private fun position(location: ApiLocation) = String.format(Locale.ROOT, "%.6f,%.6f", location.latitude, location.longitude)
}
