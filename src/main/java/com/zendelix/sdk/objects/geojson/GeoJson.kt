package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * Any GeoJSON object, such as a navigated route: a feature collection with its line, its
 * crossings and properties of its own.
 */
class GeoJson @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val properties: ObjectNode? get() = json.get("properties") as? ObjectNode
}
