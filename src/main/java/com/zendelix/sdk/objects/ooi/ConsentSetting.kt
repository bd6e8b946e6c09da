/*
 * Wraps one consent entry, reading its group and key as text and its yes or no answer, which the
 * builder can overwrite.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * One consent the user gave or refused, such as "consent.privacy.autoPublishTracks" in the group
 * "privacy".
 */
class ConsentSetting @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val group: String? get() = text("group")
    val key: String? get() = text("key")
    /**
     * Null unless the value is a JSON boolean; a missing key or text like "true" gives null.
     */
    val value: Boolean? get() = if (json.path("value").isBoolean) json.path("value").asBoolean() else null

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, ConsentSetting>(json, ::ConsentSetting) {
        fun value(value: Boolean) = set("value", value)
    }
}
