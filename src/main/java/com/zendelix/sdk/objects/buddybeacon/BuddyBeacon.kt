package com.zendelix.sdk.objects.buddybeacon

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet

/**
 * A buddy's shared position.
 */
class BuddyBeacon @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {
    val message: BuddyBeaconMessage get() = value("message", BuddyBeaconMessage::class.java) ?: BuddyBeaconMessage(emptyJson())
}

/**
 * The latest message of a buddy: who, when and where.
 */
class BuddyBeaconMessage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val buddy: UserSnippet? get() = value("buddy", UserSnippet::class.java)
    val messageDateTime: String? get() = text("messageDateTime")
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)
}
