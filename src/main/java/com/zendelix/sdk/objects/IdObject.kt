package com.zendelix.sdk.objects

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ooi.Meta

/**
 * An object with its id and meta data.
 */
open class IdObject @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String
        get() = text("id") ?: ""

    /**
     * Read once, so that checks on it hold for later uses.
     */
    val meta: Meta? = value("meta", Meta::class.java)

    class Builder : JsonObject.Builder<Builder, IdObject>(emptyJson(), ::IdObject) {
        fun id(id: String) = set("id", id)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
