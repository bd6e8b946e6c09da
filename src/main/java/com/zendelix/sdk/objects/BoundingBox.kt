/*
 * An area given by its north-east and south-west corners. It can be made from four numbers or from
 * the extremes of a list of points. Its sides, center and "south,west,north,east" query text are
 * all read from the two corners.
 */
package com.zendelix.sdk.objects

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * An area between two corners.
 */
class BoundingBox @JsonCreator constructor(
    @JsonProperty("northEast") val northEast: ApiLocation,
    @JsonProperty("southWest") val southWest: ApiLocation
) {
    /**
     * The arguments come in query order: south, west, north, east. The north and east values form
     * the northEast corner.
     */
    constructor(south: Double, west: Double, north: Double, east: Double) : this(ApiLocation(north, east), ApiLocation(south, west))

    @get:JsonIgnore
    val south: Double get() = southWest.latitude

    @get:JsonIgnore
    val west: Double get() = southWest.longitude

    @get:JsonIgnore
    val north: Double get() = northEast.latitude

    @get:JsonIgnore
    val east: Double get() = northEast.longitude

    /**
     * The center is the plain mean of the corners. Example: south 47, north 48, west 11, east 13
     * gives (47.5, 12.0).
     */
    @get:JsonIgnore
    val center: ApiLocation
        get() = ApiLocation((northEast.latitude + southWest.latitude) / 2, (northEast.longitude + southWest.longitude) / 2)

    /** `south,west,north,east`, as the server takes an area. */
    fun asQueryValue(): String = "$south,$west,$north,$east"

    class Builder {
        private var points: List<ApiLocation> = emptyList()

        fun points(points: List<ApiLocation>) = apply { this.points = points }

        /**
         * The smallest box around the points, or null without points.
         */
        fun build(): BoundingBox? {
            // An empty list gives no box, so callers must handle null.
            if (points.isEmpty()) return null
            // Example: the points (47,12) and (48,11) give NE (48,12) and SW (47,11). The points'
            // altitudes are not carried over.
            return BoundingBox(
                ApiLocation(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
                ApiLocation(points.minOf { it.latitude }, points.minOf { it.longitude })
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
