/*
 * Wraps a JSON object that holds one position in a named coordinate system. The getters read
 * "type", "title" and "value" from the node on every call. The Builder writes the same keys into a
 * new empty node and then wraps it.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A position written in one coordinate system, such as "47.26800, 11.39300".
 */
class CoordinatesItem @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    enum class Type(@get:JsonValue val rawValue: String) { DECIMAL("decimal"), DMS("dms"), W3W("w3w") }

    /**
     * Compares the stored text with each entry's rawValue, so a missing or unrecognised type gives
     * null rather than an error.
     */
    val type: Type? get() = Type.entries.firstOrNull { it.rawValue == text("type") }
    val title: String? get() = text("title")
    val value: String? get() = text("value")

    class Builder : JsonObject.Builder<Builder, CoordinatesItem>(emptyJson(), ::CoordinatesItem) {
        // Writes rawValue, the same string the getter compares against, so a built item reads back
        // its type.
        fun type(type: Type) = set("type", type.rawValue)
        fun title(title: String?) = set("title", title)
        fun value(value: String) = set("value", value)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
