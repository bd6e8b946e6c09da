package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * What the community added to a content: its rating and how many conditions it reported.
 */
class CommunityInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val rating: Double? get() = value("rating", Double::class.java)
    val ratingCount: Int get() = value("ratingCount", Int::class.java) ?: 0
    val conditionCount: Int get() = value("conditionCount", Int::class.java) ?: 0
}
