package com.zendelix.sdk.objects.project.map

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * The project's maps: the base maps the app may show, each open from a membership level on.
 */
class MapConfiguration @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val baseMaps: List<BaseMap>? get() = list("baseMaps", BaseMap::class.java)

    class BaseMap @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        fun getName(): String? = text("name")

        fun getTitle(): String? = text("title")

        /**
         * The routing sources whose ways the map shows (such as "osm").
         */
        val routingSources: List<String> get() = list("routingSources", String::class.java).orEmpty()

        /**
         * The lowest membership level that may use the map; without one, everybody may.
         */
        val minMembershipLevel: Int get() = json.path("minMembershipLevel").asInt(Int.MIN_VALUE)
    }
}
