package com.zendelix.sdk.api.map

import com.zendelix.sdk.utils.UriBuilder

/**
 * The map's visible area, whose layers are asked for.
 */
class MapQuery(val south: Double, val west: Double, val north: Double, val east: Double) {

    fun appendAsParams(builder: UriBuilder): UriBuilder =
        builder.appendQueryParameter("area", "$south,$west,$north,$east")
}
