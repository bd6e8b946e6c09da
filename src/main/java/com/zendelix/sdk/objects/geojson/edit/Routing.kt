package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * How a path piece is routed: the category whose ways it follows, the speed in km/h, the mode
 * and the router that made the line.
 */
class Routing @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val categoryName: String? get() = text("categoryName")
    val speed: Double? get() = value("speed", Double::class.java)
    val engine: RoutingEngine? get() = value("engine", RoutingEngine::class.java)
    val mode: RoutingMode? get() = value("mode", RoutingMode::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Routing>(json, ::Routing) {
        fun categoryName(categoryName: String?) = set("categoryName", categoryName)
        fun speed(speed: Double?) = set("speed", speed)
        fun engine(engine: RoutingEngine?) = set("engine", engine)
        fun mode(mode: RoutingMode?) = set("mode", mode)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}
