package com.zendelix.sdk.objects.offlinemap

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.IdObject

/**
 * A map area the user can store on the device.
 */
class OfflineMap @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {
    val title: String? get() = text("title")
    val boundingBoxes: List<BoundingBox> get() = list("boundingBoxes", BoundingBox::class.java).orEmpty()
}
