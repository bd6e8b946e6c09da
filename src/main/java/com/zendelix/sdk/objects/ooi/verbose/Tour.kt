package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.TrackMetrics

/**
 * A tour: a route to follow.
 */
class Tour @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val metrics: com.zendelix.sdk.objects.ooi.Metrics? = value("metrics", com.zendelix.sdk.objects.ooi.Metrics::class.java)
    val ratingInfo: com.zendelix.sdk.objects.ooi.RatingInfo? = value("ratingInfo", com.zendelix.sdk.objects.ooi.RatingInfo::class.java)
    val season: com.zendelix.sdk.objects.ooi.Season? = value("season", com.zendelix.sdk.objects.ooi.Season::class.java)
    val exposition: Set<com.zendelix.sdk.objects.ooi.Exposition>? = list("exposition", String::class.java)?.mapNotNull { com.zendelix.sdk.objects.ooi.Exposition.fromRawValue(it) }?.toSet()
    val mountaineeringInfo: com.zendelix.sdk.objects.ooi.MountaineeringInfo? = value("mountaineeringInfo", com.zendelix.sdk.objects.ooi.MountaineeringInfo::class.java)
    val winterInfo: com.zendelix.sdk.objects.ooi.WinterInfo? = value("winterInfo", com.zendelix.sdk.objects.ooi.WinterInfo::class.java)

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Tour>(json, ::Tour)
}

/**
 * A track: a recorded way.
 */
class Track @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val metrics: TrackMetrics? get() = value("metrics", TrackMetrics::class.java)

    /** The way as edited: its segments and how it was made. */
    val path: com.zendelix.sdk.objects.geojson.edit.TourPath? get() = value("path", com.zendelix.sdk.objects.geojson.edit.TourPath::class.java)

    /**
     * The altitudes along the way in meters, from the third value of each point of its line.
     */
    val elevations: List<Double>
        get() = json.path("geometry").path("coordinates").mapNotNull { point -> point.get(2)?.asDouble() }

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Track>(json, ::Track) {
        fun path(path: com.zendelix.sdk.objects.geojson.edit.TourPath?) = set("path", path)
        fun metrics(metrics: com.zendelix.sdk.objects.ooi.Metrics?) = set("metrics", metrics)
    }
}
