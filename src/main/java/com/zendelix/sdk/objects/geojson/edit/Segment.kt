package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.Address
import java.util.UUID

/**
 * A piece of a tour's path: its line ("main") and what the planner knows of its point.
 */
class Segment @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val id: String get() = text("id") ?: ""

    /**
     * The lines the piece may take to the next point; the first is the one the path follows.
     */
    val routes: List<GeoJsonFeatureCollection> get() = list("routes", GeoJsonFeatureCollection::class.java).orEmpty()

    val main: GeoJsonFeatureCollection
        get() = routes.firstOrNull() ?: GeoJsonFeatureCollection.builder().build()

    val meta: Meta get() = value("meta", Meta::class.java) ?: Meta(emptyJson())

    /**
     * The planner's point of this piece.
     */
    val point: ApiLocation? = meta.point

    /**
     * The piece run the other way: the lines' features in reverse order, each line reversed.
     */
    fun reversed(): Segment = newBuilder().routes(routes.map { route ->
        route.newBuilder().features(route.features.reversed().map { feature ->
            LineString.builder().coordinates(feature.joinedCoordinates().reversed()).build().asFeature().newBuilder()
                .properties(feature.properties).build()
        }).build()
    }).build()

    /**
     * The line the path follows.
     */
    fun asGeoJson(): GeoJsonFeatureCollection = main

    /**
     * The length of the line in meters.
     */
    val length: Double get() = main.joinedCoordinates().zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Segment>(json, ::Segment) {
        /**
         * Takes the line from the collection.
         */
        fun from(main: GeoJsonFeatureCollection) = routes(listOf(main))

        fun from(line: LineString) = from(GeoJsonUtils.normalize(line))

        fun from(routes: List<GeoJsonFeatureCollection>) = routes(routes)

        fun routes(routes: List<GeoJsonFeatureCollection>) = set("routes", routes)

        fun meta(meta: Meta?) = set("meta", meta)
    }

    class Meta @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val inputType: InputType? get() = value("inputType", InputType::class.java)
        val point: ApiLocation? get() = value("point", ApiLocation::class.java)
        val routing: Routing? get() = value("routing", Routing::class.java)
        val ooi: IdObject? get() = value("ooi", IdObject::class.java)
        val title: String? get() = text("title")
        val address: Address? get() = value("address", Address::class.java)
        val waypointIcon: String? get() = text("waypointIcon")
        val waypointDescription: String? get() = text("waypointDescription")
        /** A recorded piece that spans a pause of the recording. */
        val isPauseSegment: Boolean get() = json.path("isPauseSegment").asBoolean()

        fun newBuilder() = Builder(json)

        class Builder(json: ObjectNode) : JsonObject.Builder<Builder, Meta>(json, ::Meta) {
            fun inputType(inputType: InputType?) = set("inputType", inputType)
            fun point(point: ApiLocation?) = set("point", point)
            fun routing(routing: Routing?) = set("routing", routing)
            fun ooi(ooi: IdObject?) = set("ooi", ooi)
            fun title(title: String?) = set("title", title)
            fun address(address: Address?) = set("address", address)
            fun waypointIcon(waypointIcon: String?) = set("waypointIcon", waypointIcon)
            fun waypointDescription(waypointDescription: String?) = set("waypointDescription", waypointDescription)
            fun isPauseSegment(isPauseSegment: Boolean) = set("isPauseSegment", isPauseSegment)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder(emptyJson())
        }
    }

    companion object {
        /**
         * A new piece with an id of its own.
         */
        @JvmStatic
        fun builder() = Builder(emptyJson().put("id", UUID.randomUUID().toString()))
    }
}
