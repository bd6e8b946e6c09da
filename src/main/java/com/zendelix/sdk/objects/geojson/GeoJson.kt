package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject

/**
 * Any GeoJSON object, such as a navigated route: a feature collection with its line, its
 * crossings and properties of its own.
 */
class GeoJson @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val properties: ObjectNode? get() = json.get("properties") as? ObjectNode

    /** The position of a point geometry; null for any other geometry. */
    val point: ApiLocation?
        get() {
            val coordinates = json.path("coordinates")
            if (json.path("type").asText() != "Point" || coordinates.size() < 2) return null
            return ApiLocation(coordinates[1].asDouble(), coordinates[0].asDouble(), coordinates[2]?.asDouble())
        }

    companion object {
        @JvmStatic
        fun point(location: ApiLocation): GeoJson = GeoJson(emptyJson().put("type", "Point").apply {
            putArray("coordinates").add(location.longitude).add(location.latitude).apply { if (location.hasAltitude()) add(location.altitude) }
        })
    }
}
