package com.zendelix.sdk.objects.navigation

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject

/**
 * A crossing of a navigated route, as the properties of its GeoJSON feature hold it.
 */
class Crossing @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Empty (no point, sign or speech) for a crossing without one.
     */
    val announcement: Announcement get() = value("announcement", Announcement::class.java) ?: Announcement(emptyJson())
}

/**
 * What is announced at a crossing: where, with which sign and which words.
 */
class Announcement @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)
    val sign: Sign? get() = value("sign", Sign::class.java)
    val speech: Speech? get() = value("speech", Speech::class.java)
}

/**
 * A turn sign: its code (such as "turn_left"), an alternative code and its text.
 */
class Sign @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val code: String? get() = text("code")
    val alternateCode: String? get() = text("alternateCode")
    val text: String? get() = text("text")
}

/**
 * The spoken parts of an announcement, before, at and after the crossing.
 */
class Speech @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val beforeCrossing: String? get() = text("beforeCrossing")
    val atCrossing: String? get() = text("atCrossing")
    val afterCrossing: String? get() = text("afterCrossing")
}
