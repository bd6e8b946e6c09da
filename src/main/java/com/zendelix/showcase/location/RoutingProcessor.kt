package com.zendelix.showcase.location

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.showcase.framework.icons.safeBuilder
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

    /**
     * The path with the altitudes its lines lack filled in from the cache where known, its
     * summary over all lines (at the path's routing speed) and its bounding box.
     */
    @JvmStatic
    fun smoothPath(path: TourPath, cache: AddressElevationCache): TourPath {
        val speed = path.meta?.routing?.speed ?: RoutingModule.DEFAULT_ROUTING.speed.default
        val segments = path.segments.map { segment ->
            segment.newBuilder().routes(segment.routes.map { route ->
                route.newBuilder().features(route.features.map { feature -> withAltitudes(feature, cache) }).build()
            }).build()
        }
        val coordinates = segments.flatMap { it.main.joinedCoordinates() }
        val summary = coordinatesAsFeatureCollectionWithMeta(coordinates, speed).properties
        return path.newBuilder()
            .segments(segments)
            .meta(path.meta.safeBuilder().summary(summary).build())
            .bbox(if (coordinates.isEmpty()) null else BoundingBox.Builder().points(coordinates).build())
            .build()
    }

    /**
     * The length in meters of the path's lines by their way type, as the router named it; null
     * where no line has a way type.
     */
    @JvmStatic
    fun wayTypeInfo(context: Context, path: TourPath): ObjectNode? {
        val lengths = LinkedHashMap<String, Double>()
        path.segments.flatMap { it.main.features }.forEach { feature ->
            val wayType = feature.properties?.get("waytype")?.asText() ?: return@forEach
            val length = GeoJsonUtils.length(LineString.builder().coordinates(feature.joinedCoordinates()).build())
            lengths[wayType] = (lengths[wayType] ?: 0.0) + length
        }
        if (lengths.isEmpty()) return null
        return JsonObject.emptyJson().also { info -> lengths.forEach { (wayType, length) -> info.put(wayType, length) } }
    }

    private fun withAltitudes(feature: GeoJsonFeature, cache: AddressElevationCache): GeoJsonFeature {
        val coordinates = feature.joinedCoordinates()
        if (coordinates.all { it.hasAltitude() }) return feature
        val filled = coordinates.map { location ->
            if (location.hasAltitude()) location
            else cache.resolve(location).second?.let { location.newBuilder().altitude(it.toDouble()).build() } ?: location
        }
        return LineString.builder().coordinates(filled).build().asFeature().newBuilder().properties(feature.properties).build()
    }
}
