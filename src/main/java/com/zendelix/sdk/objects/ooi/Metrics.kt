/*
 * Reads a tour's figures from a JSON node, with Elevation and Duration as nested objects that
 * Metrics fetches through value(). Every getter reads the node on each call instead of caching a
 * value. newBuilder gives the Builder this object's own node, not an empty one.
 * TrackMetrics.newBuilder also uses Metrics.Builder, so a track's figures can be rebuilt as a
 * tour's.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A tour's figures: length in meters, heights and duration.
 */
class Metrics @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * path() never returns null, so a missing length reads as 0. A length of 0 therefore cannot be
     * told apart from one that was never sent.
     */
    val length: Int get() = json.path("length").asInt()
    val elevation: Elevation? get() = value("elevation", Elevation::class.java)
    val duration: Duration? get() = value("duration", Duration::class.java)
    /** The distance along the way itself, where it differs from the length. */
    val distance: TrackDistance? get() = value("distance", TrackDistance::class.java)
    /** The speeds of a recorded way. */
    val speed: TrackSpeed? get() = value("speed", TrackSpeed::class.java)

    /**
     * Passes this object's node to the Builder, so the builder's setters start from the fields
     * already present here.
     */
    fun newBuilder() = Builder(json)

    /**
     * The default empty node lets builder() and Java callers start blank. newBuilder and
     * TrackMetrics.newBuilder pass in an existing node instead.
     */
    class Builder(json: ObjectNode = emptyJson()) : JsonObject.Builder<Builder, Metrics>(json, ::Metrics) {
        fun speed(speed: TrackSpeed?) = set("speed", speed)
        // Stored as a whole number of meters, matching the Int getter.
        fun length(length: Int) = set("length", length)
        fun elevation(elevation: Elevation?) = set("elevation", elevation)
        fun duration(duration: Duration?) = set("duration", duration)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Ascent, descent and the lowest and highest altitude, in meters.
 */
class Elevation @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Like length, each altitude field reads as 0 when missing. An ascent of 0 looks the same as
     * no ascent at all.
     */
    val ascent: Int get() = json.path("ascent").asInt()
    val descent: Int get() = json.path("descent").asInt()
    val minAltitude: Int get() = json.path("minAltitude").asInt()
    val maxAltitude: Int get() = json.path("maxAltitude").asInt()

    class Builder : JsonObject.Builder<Builder, Elevation>(emptyJson(), ::Elevation) {
        fun ascent(ascent: Int) = set("ascent", ascent)
        fun descent(descent: Int) = set("descent", descent)
        fun minAltitude(minAltitude: Int) = set("minAltitude", minAltitude)
        fun maxAltitude(maxAltitude: Int) = set("maxAltitude", maxAltitude)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Durations in minutes.
 */
class Duration @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Minutes as a Double; a missing field reads as 0.0, not null.
     */
    val minimal: Double get() = json.path("minimal").asDouble()

    class Builder : JsonObject.Builder<Builder, Duration>(emptyJson(), ::Duration) {
        fun minimal(minimal: Double) = set("minimal", minimal)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
