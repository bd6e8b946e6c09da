/*
 * Wraps the server JSON of tours, tracks and a tour's client edits in typed getters, with builders
 * that write changed fields. Tour and Track fall back to an empty path, category or list where the
 * JSON has none, so those getters never return null. Their geoJson uses the stored geometry first
 * and derives a line from the path only when there is none. Each newBuilder passes the object's
 * json to a Builder whose create function is that class's constructor.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.TrackMetrics

/**
 * A tour: a route to follow.
 */
class Tour @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    /**
     * These six fields are read once, when the Tour is constructed. The getters below read the
     * JSON again on every access.
     */
    val metrics: com.zendelix.sdk.objects.ooi.Metrics? = value("metrics", com.zendelix.sdk.objects.ooi.Metrics::class.java)
    val ratingInfo: com.zendelix.sdk.objects.ooi.RatingInfo? = value("ratingInfo", com.zendelix.sdk.objects.ooi.RatingInfo::class.java)
    val season: com.zendelix.sdk.objects.ooi.Season? = value("season", com.zendelix.sdk.objects.ooi.Season::class.java)
    /**
     * Raw values with no matching Exposition are dropped, and repeats collapse in the set: two
     * equal known values and one unknown give a set of one. The field is null only when the JSON
     * has no such list.
     */
    val exposition: Set<com.zendelix.sdk.objects.ooi.Exposition>? = list("exposition", String::class.java)?.mapNotNull { com.zendelix.sdk.objects.ooi.Exposition.fromRawValue(it) }?.toSet()
    val mountaineeringInfo: com.zendelix.sdk.objects.ooi.MountaineeringInfo? = value("mountaineeringInfo", com.zendelix.sdk.objects.ooi.MountaineeringInfo::class.java)
    val winterInfo: com.zendelix.sdk.objects.ooi.WinterInfo? = value("winterInfo", com.zendelix.sdk.objects.ooi.WinterInfo::class.java)

    /**
     * Without a path in the JSON, this builds a new empty TourPath on every read.
     */
    val path: TourPath get() = value("path", TourPath::class.java) ?: TourPath.builder().build()

    /**
     * The tour's line: its geometry, or the lines of its path where it has none.
     */
    val geoJson: GeoJson get() = (json.get("geometry") as? ObjectNode)?.let(::GeoJson) ?: GeoJson(path.asGeoJson().json)
    /**
     * An absent list reads as an empty list, not null.
     */
    val waypoints: List<Waypoint> get() = list("waypoints", Waypoint::class.java).orEmpty()
    /**
     * A missing category gives a Category over emptyJson() rather than null.
     */
    val category: Category get() = value("category", Category::class.java) ?: Category(emptyJson())
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)
    val clientEdit: ClientEdit? get() = value("clientEdit", ClientEdit::class.java)
    /**
     * Labels are matched on rawValue, and unknown strings are dropped, so the set can be smaller
     * than the JSON list. It is null when the JSON has no labels list.
     */
    val labels: Set<Label>? get() = list("labels", String::class.java)?.mapNotNull { raw -> Label.values().firstOrNull { it.rawValue == raw } }?.toSet()

    /**
     * Resolves to handle(Tour), because this has static type Tour here.
     */
    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Tour>(json, ::Tour) {
        fun wayTypeInfo(wayTypeInfo: ObjectNode?) = set("wayTypeInfo", wayTypeInfo)
        fun clientEdit(clientEdit: ClientEdit?) = set("clientEdit", clientEdit)
        // Stores the labels as their raw strings, so the labels getter can match them back. A null
        // set passes null to set.
        fun labels(labels: Set<Label>?) = set("labels", labels?.map { it.rawValue })
        // Calls build() to read the labels written so far, then stores that set plus the label.
        // Adding a label that is already present leaves the set unchanged.
        fun addLabel(label: Label) = labels(build().labels.orEmpty() + label)
        // Works like addLabel. Removing an absent label stores the same set again.
        fun removeLabel(label: Label) = labels(build().labels.orEmpty() - label)
        fun ratingInfo(ratingInfo: RatingInfo?) = set("ratingInfo", ratingInfo)
        fun season(season: Season?) = set("season", season)
        fun properties(properties: List<Tag>?) = set("properties", properties)
        fun winterInfo(winterInfo: WinterInfo?) = set("winterInfo", winterInfo)
        // Stores raw values, the same form the exposition getter parses.
        fun exposition(exposition: Set<Exposition>?) = set("exposition", exposition?.map { it.rawValue })
    }
}

/**
 * What the app computed for a tour it edits, as the platform keeps it apart from its own values.
 */
class ClientEdit @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Read on each access, and null when the edit has no metrics.
     */
    val metrics: Metrics? get() = value("metrics", Metrics::class.java)

    fun newBuilder() = Builder(json)

    /**
     * Its create function is ::ClientEdit, so build gives a ClientEdit over the written JSON.
     */
    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, ClientEdit>(json, ::ClientEdit) {
        fun metrics(metrics: Metrics?) = set("metrics", metrics)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

/**
 * A track: a recorded way.
 */
class Track @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    /**
     * Typed as TrackMetrics, not the Metrics that Tour uses, although the JSON key is the same.
     */
    val metrics: TrackMetrics? get() = value("metrics", TrackMetrics::class.java)

    /**
     * A track's category is read as a CategoryTree and falls back to one over emptyJson().
     */
    val category: CategoryTree get() = value("category", CategoryTree::class.java) ?: CategoryTree(emptyJson())

    /**
     * The altitudes along the way in meters, from the third value of each point of its line.
     */
    val elevations: List<Double>
        get() = json.path("geometry").path("coordinates").mapNotNull { point -> point.get(2)?.asDouble() }

    /**
     * Unlike Tour.path, this is evaluated once at construction, so the fallback TourPath is built
     * at most once per Track.
     */
    val path: TourPath = value("path", TourPath::class.java) ?: TourPath.builder().build()
    val waypoints: List<Waypoint> get() = list("waypoints", Waypoint::class.java).orEmpty()
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)

    /**
     * The track's line: every fix as it was recorded, or the lines of its path where there is none.
     */
    val geoJson: GeoJson get() = (json.get("geometry") as? ObjectNode)?.let(::GeoJson) ?: GeoJson(path.asGeoJson().json)

    /**
     * Resolves to handle(Track).
     */
    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    /**
     * Inherits the shared content setters. The setter below writes the recorded line to
     * "geometry", which geoJson and elevations read.
     */
    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Track>(json, ::Track) {
        /** The line of every fix as it was recorded. */
        fun rawGeoJson(lineString: LineString?) = set("geometry", lineString)
    }
}
