package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils

/**
 * A planned tour's path: its pieces in order, with the routing and summary of the whole.
 */
class TourPath @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val segments: List<Segment> get() = list("segments", Segment::class.java).orEmpty()

    val meta: Meta get() = value("meta", Meta::class.java) ?: Meta(emptyJson())

    /**
     * The path as it was before it was cropped; null on a path never cropped.
     */
    val original: TourPath? = value("original", TourPath::class.java)

    /**
     * The box around all lines and points; null for an empty path.
     */
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)

    /**
     * The path's first point.
     */
    val point: ApiLocation? get() = segments.firstOrNull()?.point

    /**
     * The lines of all pieces, in order.
     */
    fun asGeoJson(): GeoJsonFeatureCollection = GeoJsonUtils.merge(segments.flatMap { it.main.features })

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, TourPath>(json, ::TourPath) {
        /**
         * Takes the pieces, meta and box of the path.
         */
        fun from(path: TourPath) = segments(path.segments).meta(path.meta).bbox(path.bbox)

        fun original(original: TourPath?) = set("original", original)

        private val segments: MutableList<Segment> = TourPath(json).segments.toMutableList()

        fun segments(segments: List<Segment>) = apply { this.segments.clear(); this.segments.addAll(segments) }.set("segments", segments)
        fun meta(meta: Meta?) = set("meta", meta)
        fun bbox(bbox: BoundingBox?) = set("bbox", bbox)

        fun add(segment: Segment) = segments(segments + segment)
        fun add(index: Int, segment: Segment) = segments(segments.toMutableList().apply { add(index, segment) })
        fun replace(index: Int, segment: Segment) = segments(segments.toMutableList().apply { set(index, segment) })
        fun remove(index: Int) = segments(segments.toMutableList().apply { removeAt(index) })
        fun remove(segment: Segment) = segments(segments.toMutableList().apply { remove(segment) })
    }

    class Meta @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val routing: Routing? get() = value("routing", Routing::class.java)
        val summary: Summary get() = value("summary", Summary::class.java) ?: Summary(emptyJson())

        /** How the path came about: routed, drawn, imported (GPX) or recorded. */
        val inputType: InputType? get() = value("inputType", InputType::class.java)

        fun newBuilder() = Builder(json)

        class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Meta>(json, ::Meta) {
            /** The summary's duration follows the routing's speed over the summary's length. */
            fun routing(routing: Routing?) = set("routing", routing).also {
                val speed = routing?.speed?.takeIf { it > 0 } ?: return@also
                (json.get("summary") as? ObjectNode)?.run { put("duration", path("length").asDouble() / 1000.0 / speed * 60.0) }
            }
            fun inputType(inputType: InputType?) = set("inputType", inputType)
            fun summary(summary: ObjectNode?) = set("summary", summary)
            fun summary(summary: Summary?) = set("summary", summary)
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
        /** Minutes in motion. */
        val movingTime: Double get() = json.path("movingTime").asDouble()
        /** The highest speed in km/h. */
        val maxSpeed: Double? get() = value("maxSpeed", Double::class.java)
        /** Where a cropped path starts and ends, in milliseconds from the start of the recording. */
        val cutStartTime: Long? get() = value("cutStartTime", Long::class.java)
        val cutEndTime: Long? get() = value("cutEndTime", Long::class.java)

        fun newBuilder() = Builder(json)

        class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Summary>(json, ::Summary) {
            fun length(length: Double) = set("length", length)
            fun duration(duration: Double) = set("duration", duration)
            fun cutStartTime(cutStartTime: Long?) = set("cutStartTime", cutStartTime)
            fun cutEndTime(cutEndTime: Long?) = set("cutEndTime", cutEndTime)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}
