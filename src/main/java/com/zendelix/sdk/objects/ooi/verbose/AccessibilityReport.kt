package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.Impairment
import com.zendelix.sdk.objects.ooi.Tag

/**
 * How accessible a place is, per kind of impairment, and the certification it has.
 */
class AccessibilityReport @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    /**
     * Read once, so that checks on it hold for later uses.
     */
    val certified: Certification? = value("certified", Certification::class.java)

    val walkingDisability: Impairment? get() = value("walkingDisability", Impairment::class.java)
    val hearingImpairment: Impairment? get() = value("hearingImpairment", Impairment::class.java)
    val visualImpairment: Impairment? get() = value("visualImpairment", Impairment::class.java)
    val cognitiveDisability: Impairment? get() = value("cognitiveDisability", Impairment::class.java)

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

/**
 * The certificates of an accessibility report and the dates they hold from and to.
 */
class Certification @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val certificates: List<Tag>? = list("certificates", Tag::class.java)
    val from: String? get() = text("from")
    val to: String? get() = text("to")
}
