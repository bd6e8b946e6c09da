package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject

/**
 * A GeoJSON feature: a geometry (point, line or lines) with its properties.
 */
class GeoJsonFeature @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val properties: ObjectNode? get() = json.get("properties") as? ObjectNode

    /**
     * The geometry's positions in order; those of several lines one after the other.
     */
    fun joinedCoordinates(): List<ApiLocation> = GeoJsonUtils.positions(json.path("geometry"))

    /**
     * The feature's first position.
     */
    val point: ApiLocation get() = joinedCoordinates().first()

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, GeoJsonFeature>(json, ::GeoJsonFeature) {
        private fun props(): ObjectNode = json.get("properties") as? ObjectNode ?: json.putObject("properties")

        /**
         * Replaces all properties with a copy of the given ones.
         */
        fun properties(properties: ObjectNode?) = set("properties", properties?.deepCopy() ?: emptyJson())

        fun removeProperty(name: String) = apply { props().remove(name) }

        fun addProperty(name: String, value: Double) = apply { props().put(name, value) }

        fun addProperty(name: String, value: JsonNode) = apply { props().set<JsonNode>(name, value) }
    }
}

/**
 * GeoJSON features with properties of their own.
 */
class GeoJsonFeatureCollection @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val features: List<GeoJsonFeature> get() = list("features", GeoJsonFeature::class.java).orEmpty()

    val properties: ObjectNode? get() = json.get("properties") as? ObjectNode

    fun joinedCoordinates(): List<ApiLocation> = features.flatMap { it.joinedCoordinates() }

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, GeoJsonFeatureCollection>(json, ::GeoJsonFeatureCollection) {
        fun features(features: List<GeoJsonFeature>) = set("features", features)

        fun properties(properties: ObjectNode?) = set("properties", properties)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson().put("type", "FeatureCollection").also { it.putArray("features") })
    }
}

/**
 * A GeoJSON line.
 */
class LineString @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val coordinates: List<ApiLocation> get() = GeoJsonUtils.positions(json)

    fun asFeature(): GeoJsonFeature = GeoJsonFeature(
        emptyJson().put("type", "Feature").also {
            it.set<JsonNode>("geometry", json.deepCopy())
            it.putObject("properties")
        }
    )

    /**
     * The line as a feature with the given properties.
     */
    fun asFeature(properties: ObjectNode): GeoJsonFeature = asFeature().newBuilder().properties(properties).build()

    class Builder : JsonObject.Builder<Builder, LineString>(emptyJson().put("type", "LineString"), ::LineString) {
        fun coordinates(coordinates: List<ApiLocation?>) = set("coordinates", coordinates.filterNotNull().map { GeoJsonUtils.position(it) })
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

object GeoJsonUtils {

    /**
     * The length of the line in meters.
     */
    @JvmStatic
    fun length(lineString: LineString): Double =
        lineString.coordinates.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()

    /**
     * The features as one collection, in order.
     */
    @JvmStatic
    fun merge(features: List<GeoJsonFeature>): GeoJsonFeatureCollection =
        GeoJsonFeatureCollection.builder().features(features).build()

    /**
     * The line as a collection of one feature, as path pieces hold their lines.
     */
    @JvmStatic
    fun normalize(lineString: LineString): GeoJsonFeatureCollection = merge(listOf(lineString.asFeature()))

    /**
     * Any GeoJSON as a feature collection: a collection as it is, a feature or a geometry as its
     * only feature.
     */
    @JvmStatic
    fun normalize(geoJson: GeoJson): GeoJsonFeatureCollection = when (geoJson.json.path("type").asText()) {
        "FeatureCollection" -> GeoJsonFeatureCollection(geoJson.json)
        "Feature" -> merge(listOf(GeoJsonFeature(geoJson.json)))
        else -> merge(listOf(GeoJsonFeature(JsonObject.emptyJson().put("type", "Feature").also {
            it.set<JsonNode>("geometry", geoJson.json.deepCopy())
            it.putObject("properties")
        })))
    }

    internal fun position(location: ApiLocation): List<Double> =
        if (location.hasAltitude()) listOf(location.longitude, location.latitude, location.altitude)
        else listOf(location.longitude, location.latitude)

    /**
     * The positions of a geometry: [longitude, latitude, altitude?] arrays, nested once per line.
     */
    internal fun positions(geometry: JsonNode): List<ApiLocation> {
        val coordinates = geometry.path("coordinates") as? ArrayNode ?: return emptyList()
        return when (geometry.path("type").asText()) {
            "Point" -> listOf(location(coordinates))
            "LineString", "MultiPoint" -> coordinates.map { location(it) }
            "MultiLineString", "Polygon" -> coordinates.flatMap { line -> line.map { location(it) } }
            else -> emptyList()
        }
    }

    private fun location(position: JsonNode) =
        ApiLocation(position.path(1).asDouble(), position.path(0).asDouble(), position.get(2)?.asDouble())
}
