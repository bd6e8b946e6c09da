package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A recorded track's statistics: length in meters, heights, and its distances, durations and
 * speeds in total and split into uphill, downhill and flat parts.
 */
class TrackMetrics @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val length: Int get() = json.path("length").asInt()
    val elevation: Elevation? get() = value("elevation", Elevation::class.java)
    val distance: TrackDistance? get() = value("distance", TrackDistance::class.java)
    val duration: TrackDuration? get() = value("duration", TrackDuration::class.java)
    val speed: TrackSpeed? get() = value("speed", TrackSpeed::class.java)

    /** A builder of the figures as a tour's, over these. */
    fun newBuilder() = Metrics.Builder(json)
}

/**
 * Distances in meters: the length of the way itself and the uphill, downhill and flat parts.
 */
class TrackDistance @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val track: Double? get() = json.get("track")?.asDouble()
    val upHill: Int? get() = json.get("upHill")?.asInt()
    val downHill: Int? get() = json.get("downHill")?.asInt()
    val flat: Int? get() = json.get("flat")?.asInt()
}

/**
 * Durations in seconds: in motion, the whole recording, and uphill, downhill and flat.
 */
class TrackDuration @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val moving: Double? get() = json.get("moving")?.asDouble()
    val minimal: Double get() = json.path("minimal").asDouble()
    val upHill: Double? get() = json.get("upHill")?.asDouble()
    val downHill: Double? get() = json.get("downHill")?.asDouble()
    val flat: Double? get() = json.get("flat")?.asDouble()
}

/**
 * Speeds in km/h.
 */
class TrackSpeed @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val average: Double? get() = json.get("average")?.asDouble()
    val max: Double? get() = json.get("max")?.asDouble()
    val upHill: Double? get() = json.get("upHill")?.asDouble()
    val downHill: Double? get() = json.get("downHill")?.asDouble()
    val flat: Double? get() = json.get("flat")?.asDouble()
}
