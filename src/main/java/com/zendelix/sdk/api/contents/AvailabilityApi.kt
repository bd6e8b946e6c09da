/*
 * Builds the availability GET for one content and parses the list in the response.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.AvailabilityModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The free places of a content by day: `contents/{id}/availability`.
 */
class AvailabilityApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), AvailabilityModule {

    override fun loadAvailabilities(id: String, type: OoiType?): BaseRequest<List<Availability>> {
        val uriBuilder = getBaseUriBuilder().appendPath("contents").appendPath(id).appendPath("availability")
        // Without a type, no type parameter is added; with one, its raw value is added, e.g.
        // contents/{id}/availability?type=<raw value>.
        type?.let { uriBuilder.appendQueryParameter("type", it.mRawValue) }
        // The generic request reads a Response and yields its list; null is passed for the caching
        // options.
        return createBaseRequest(createHttpGet(uriBuilder), object : TypeReference<Response<Availability, Availability>>() {}, null)
    }
}
