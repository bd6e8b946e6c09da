package com.zendelix.sdk.objects.contentreach

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * How often a content was seen: in lists (teasers), on its page (details), acted on and
 * downloaded or printed.
 */
class ContentReachReport @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val reaches: Reaches? get() = value("reaches", Reaches::class.java)

    class Reaches @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val teasers: Int get() = value("teasers", Int::class.java) ?: 0
        val details: Int get() = value("details", Int::class.java) ?: 0
        val actions: Int get() = value("actions", Int::class.java) ?: 0
        val downloads: Int get() = value("downloads", Int::class.java) ?: 0
    }
}
