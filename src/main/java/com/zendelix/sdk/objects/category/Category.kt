package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * The category of a content, as its snippet names it.
 */
class Category @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String
        get() = text("id") ?: ""

    val title: String?
        get() = text("title")
}
