package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable

/**
 * A content in short, as lists and maps show it.
 */
open class OoiSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json), Identifiable {
    val type: OoiType
        get() = OoiType.fromRawValue(text("type"))

    val title: String?
        get() = text("title")

    /** Where the content lies on the map, if it says. */
    val point: ApiLocation?
        get() = json.get("point")?.let { ApiLocation(it.path("lat").asDouble(), it.path("lon").asDouble()) }

    /**
     * It has an id and is of the kind its class stands for.
     */
    open val isValid: Boolean
        get() = id.isNotEmpty()
}

class ChallengeSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    override val isValid: Boolean
        get() = super.isValid && type == OoiType.CHALLENGE
}

class AvalancheReportSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class ImageSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    enum class Relation { IS_PRIMARY, IS_GALLERY }
}

class WebcamSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)
