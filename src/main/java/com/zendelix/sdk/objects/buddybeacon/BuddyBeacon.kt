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

    /**
     * A message the user's device sends: where it is, how well it knows it, its battery and speed
     * (m/s), when it was sent and when the next one is due (ISO-8601).
     */
    class Builder : JsonObject.Builder<Builder, BuddyBeaconMessage>(emptyJson(), ::BuddyBeaconMessage) {
        fun point(point: ApiLocation?) = set("point", point)
        fun accuracy(accuracy: Double?) = set("accuracy", accuracy)
        fun deviceInfo(deviceInfo: DeviceInfo?) = set("deviceInfo", deviceInfo)
        fun batteryPercent(batteryPercent: Int?) = set("batteryPercent", batteryPercent)
        fun speed(speed: Double?) = set("speed", speed)
        fun messageDateTime(messageDateTime: String) = set("messageDateTime", messageDateTime)
        fun expectNextDateTime(expectNextDateTime: String) = set("expectNextDateTime", expectNextDateTime)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
