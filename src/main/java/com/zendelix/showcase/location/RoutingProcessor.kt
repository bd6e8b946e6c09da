package com.zendelix.showcase.location

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * Local processing of path lines: their summary (length, heights, walking time) at a speed.
 */
object RoutingProcessor {

    /**
     * The collection with its summary as properties: length, ascent and descent in meters, the
     * lowest and highest altitude where known, and the duration in minutes at [speed] km/h.
     */
    @JvmStatic
    fun asFeatureCollectionWithMeta(collection: GeoJsonFeatureCollection, speed: Double): GeoJsonFeatureCollection {
        val coordinates = collection.joinedCoordinates()
        val length = coordinates.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
        val altitudes = coordinates.filter { it.hasAltitude() }.map { it.altitude }
        val steps = altitudes.zipWithNext { a, b -> b - a }

        val properties = JsonObject.emptyJson()
            .put("length", length)
            .put("ascent", steps.filter { it > 0 }.sum())
            .put("descent", steps.filter { it < 0 }.sumOf { -it })
            .put("duration", if (speed > 0) length / 1000.0 / speed * 60.0 else 0.0)
        altitudes.minOrNull()?.let { properties.put("minAltitude", it) }
        altitudes.maxOrNull()?.let { properties.put("maxAltitude", it) }

        return collection.newBuilder().properties(properties).build()
    }

    /**
     * A collection of one line through [coordinates], with its summary.
     */
    @JvmStatic
    fun coordinatesAsFeatureCollectionWithMeta(coordinates: List<ApiLocation>, speed: Double): GeoJsonFeatureCollection =
        asFeatureCollectionWithMeta(
            GeoJsonUtils.merge(listOf(LineString.builder().coordinates(coordinates).build().asFeature())),
            speed
        )

    /**
     * A segment can be split when its line has at least two positions.
     */
    @JvmStatic
    fun isSplittable(segment: Segment): Boolean = segment.main.joinedCoordinates().size >= 2
}
