package com.zendelix.sdk.objects.offlinemap

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject

/**
 * A map area the user keeps for use without network, with the base map it is drawn from.
 */
class OfflineMap @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {

    val title: String? get() = text("title")

    val boundingBoxes: List<BoundingBox> get() = list("boundingBoxes", BoundingBox::class.java).orEmpty()

    val mapConfig: MapConfig? get() = value("mapConfig", MapConfig::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, OfflineMap>(json, ::OfflineMap) {
        fun title(title: String?) = set("title", title)
    }

    /**
     * The base map by its name in the project's map configuration.
     */
    class MapConfig @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val name: String? get() = text("name")
    }
}
