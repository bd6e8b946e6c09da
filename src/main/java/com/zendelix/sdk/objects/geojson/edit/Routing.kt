package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * How a path piece is routed: the category whose ways it follows and the speed in km/h.
 */
class Routing @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val categoryName: String? get() = text("categoryName")
    val speed: Double? get() = value("speed", Double::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Routing>(json, ::Routing) {
        fun categoryName(categoryName: String?) = set("categoryName", categoryName)
        fun speed(speed: Double?) = set("speed", speed)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}
