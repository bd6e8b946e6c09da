/*
 * The JSON description of the device a buddy beacon message comes from. It has no typed getters.
 * Only its Builder writes fields, starting from an empty object.
 */
package com.zendelix.sdk.objects.buddybeacon

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * The device a buddy beacon message comes from: its maker, model, Android release and app.
 */
class DeviceInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    /**
     * Each setter replaces one field of the builder's copy, so a second call for the same field
     * keeps only the last value.
     */
    class Builder : JsonObject.Builder<Builder, DeviceInfo>(emptyJson(), ::DeviceInfo) {
        fun manufacturer(manufacturer: String?) = set("manufacturer", manufacturer)
        fun model(model: String?) = set("model", model)
        fun osVersion(osVersion: String?) = set("osVersion", osVersion)
        fun userAgent(userAgent: String?) = set("userAgent", userAgent)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
