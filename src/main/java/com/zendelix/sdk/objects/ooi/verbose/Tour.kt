package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * A tour: a route to follow.
 */
class Tour @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val metrics: com.zendelix.sdk.objects.ooi.Metrics? = value("metrics", com.zendelix.sdk.objects.ooi.Metrics::class.java)
    val ratingInfo: com.zendelix.sdk.objects.ooi.RatingInfo? = value("ratingInfo", com.zendelix.sdk.objects.ooi.RatingInfo::class.java)
    val season: com.zendelix.sdk.objects.ooi.Season? = value("season", com.zendelix.sdk.objects.ooi.Season::class.java)
    val exposition: Set<com.zendelix.sdk.objects.ooi.Exposition>? = list("exposition", String::class.java)?.mapNotNull { e -> com.zendelix.sdk.objects.ooi.Exposition.values().firstOrNull { it.name.equals(e, ignoreCase = true) } }?.toSet()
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

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Track>(json, ::Track)
}
