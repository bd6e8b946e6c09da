package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject

/**
 * A place of the user's that recorded tracks keep private: the circle of [distance] meters
 * around [point], with a title of the user's.
 */
class PrivateZone @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    val title: String? get() = text("title")

    /** The radius in meters. */
    val distance: Double? get() = json.get("distance")?.takeIf { it.isNumber }?.asDouble()

    val point: ApiLocation get() = value("point", ApiLocation::class.java)!!

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, PrivateZone>(json, ::PrivateZone) {
        fun title(title: String?) = set("title", title)
        fun distance(distance: Double?) = set("distance", distance)
        fun point(point: ApiLocation?) = set("point", point)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}
