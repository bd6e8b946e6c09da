/*
 * Wraps a postal address JSON object, reading common parts as text and any other part by name as a
 * plain value.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.JsonObject

/**
 * A postal address; parts beyond the common ones are read by name.
 */
class Address @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val title: String? get() = this["title"] as? String

    /**
     * Null for a missing or JSON null key; otherwise the shared validating mapper turns the node
     * into a plain value, so title is null when its value is not text.
     */
    operator fun get(key: String): Any? =
        json.get(key)?.takeUnless { it.isNull }?.let { ObjectMappers.getSharedValidatingMapper().treeToValue(it, Any::class.java) }

    val street: String? get() = text("street")
    val housenumber: String? get() = text("housenumber")
    val zipcode: String? get() = text("zipcode")
    val town: String? get() = text("town")
    val country: String? get() = text("country")

    class Builder : JsonObject.Builder<Builder, Address>(emptyJson(), ::Address)

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
