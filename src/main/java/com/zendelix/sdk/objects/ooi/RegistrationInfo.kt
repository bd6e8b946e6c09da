package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * How to register for an event: its labels tell whether registering is needed or tickets are sold
 * ahead.
 */
class RegistrationInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    fun hasLabel(label: Label): Boolean = list("labels", String::class.java).orEmpty().contains(label.rawValue)
}
