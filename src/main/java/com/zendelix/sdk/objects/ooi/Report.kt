package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * An avalanche report: its dangers and texts.
 */
class Report @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val dangers: List<Danger>? get() = list("dangers", Danger::class.java)
    val texts: JsonNode? get() = json.get("texts")?.takeUnless { it.isNull }
}

/**
 * One avalanche danger: the time of day it holds for and its levels below and above the treeline.
 */
class Danger @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val daytime: Daytime? get() = value("daytime", Daytime::class.java)
    val dangerLevels: DangerLevels get() = value("dangerLevels", DangerLevels::class.java) ?: DangerLevels(emptyJson())
}

/**
 * Danger levels 1 to 5; 0 where not given.
 */
class DangerLevels @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val bottom: Int get() = json.path("bottom").asInt()
    val top: Int get() = json.path("top").asInt()
}

enum class Daytime(@get:JsonValue val rawValue: String) {
    ALLDAY("allday"), AM("am"), PM("pm");

    companion object {
        @JvmStatic
        @JsonCreator
        fun from(rawValue: String?): Daytime? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
