package com.zendelix.sdk.objects

import java.io.Serializable

/**
 * An area between two latitudes and two longitudes, in degrees.
 */
class BoundingBox(val south: Double, val west: Double, val north: Double, val east: Double) : Serializable {

    fun contains(latitude: Double, longitude: Double): Boolean = latitude in south..north && longitude in west..east

    /** `south,west,north,east`, as the server takes an area. */
    fun asQueryValue(): String = "$south,$west,$north,$east"

    companion object {
        /** The smallest box around the positions; null for none. */
        @JvmStatic
        fun around(locations: List<ApiLocation>): BoundingBox? = if (locations.isEmpty()) null else BoundingBox(
            locations.minOf { it.latitude }, locations.minOf { it.longitude },
            locations.maxOf { it.latitude }, locations.maxOf { it.longitude }
        )
    }
}
