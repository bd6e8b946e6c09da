package com.zendelix.sdk.objects.availability

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * The free places of a hut or lodging on one date ("yyyy-MM-dd"), with a text for them and a
 * link to book.
 */
class Availability @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val date: String? get() = text("date")
    val numTotal: Int get() = json.path("numTotal").asInt()
    val textTotal: String? get() = text("textTotal")
    val url: String get() = text("url").orEmpty()
}
