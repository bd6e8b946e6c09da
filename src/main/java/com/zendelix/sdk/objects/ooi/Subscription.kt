package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/** A subscription of a membership: what it pays for, its state and where it was bought. */
class Subscription @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {

    enum class Status { ACTIVE, CANCELLED, EXPIRED }

    enum class Platform { GOOGLE_PLAY_BILLING, APPLE_STORE, WEB }

    val payedContentId: String? get() = text("payedContentId")
    val status: Status? get() = value("status", Status::class.java)
    val platform: Platform? get() = value("platform", Platform::class.java)
    /** The app (project id) or shop it was bought in. */
    val buyPlace: String? get() = text("buyPlace")
    val buyPlaceDisplayName: String get() = text("buyPlaceDisplayName").orEmpty()
}
