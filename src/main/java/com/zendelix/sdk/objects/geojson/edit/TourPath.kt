package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A planned tour's path: its pieces in order, with the routing and summary of the whole.
 */
class TourPath @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val segments: List<Segment> get() = list("segments", Segment::class.java).orEmpty()

    val meta: Meta? get() = value("meta", Meta::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, TourPath>(json, ::TourPath) {
        fun segments(segments: List<Segment>) = set("segments", segments)
        fun meta(meta: Meta?) = set("meta", meta)
    }

    class Meta @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val routing: Routing? get() = value("routing", Routing::class.java)
        val summary: Summary? get() = value("summary", Summary::class.java)

        /** How the path came about: routed, drawn, imported (GPX) or recorded. */
        val inputType: InputType? get() = value("inputType", InputType::class.java)

        fun newBuilder() = Builder(json)

        class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Meta>(json, ::Meta) {
            fun routing(routing: Routing?) = set("routing", routing)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder(emptyJson())
        }
    }

    /**
     * Length, ascent and descent in meters, altitudes in meters, duration in minutes.
     */
    class Summary @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val length: Double get() = json.path("length").asDouble()
        val ascent: Double get() = json.path("ascent").asDouble()
        val descent: Double get() = json.path("descent").asDouble()
        val minAltitude: Double? get() = value("minAltitude", Double::class.java)
        val maxAltitude: Double? get() = value("maxAltitude", Double::class.java)
        val duration: Double get() = json.path("duration").asDouble()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}
