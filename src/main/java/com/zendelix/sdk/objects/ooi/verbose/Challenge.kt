package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.TimestampUtils

/**
 * A challenge, with the user's participation once they joined it.
 */
class Challenge @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val goal: ChallengeGoal? get() = value("goal", ChallengeGoal::class.java)

    val challengeParticipant: ChallengeParticipant? get() = value("challengeParticipant", ChallengeParticipant::class.java)

    val endDateTime: String? get() = text("endDateTime")

    /** The activities that count for it, each with its icon. */
    val activities: List<Category>? get() = list("activities", Category::class.java)

    /** It has ended: its end lies in the past. */
    val isFinished: Boolean
        get() = TimestampUtils.parse(endDateTime)?.let { it <= System.currentTimeMillis() } ?: false

    override val isValid: Boolean
        get() = super.isValid && type == OoiType.CHALLENGE

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Challenge>(json, ::Challenge) {
        fun challengeParticipant(participant: ChallengeParticipant?) = set("challengeParticipant", participant)
    }
}

/**
 * What a challenge asks for, such as a distance.
 */
class ChallengeGoal @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /** In meters. */
    val distance: Double? get() = json.get("distance")?.asDouble()
    /** In meters. */
    val elevationGain: Double? get() = json.get("elevationGain")?.asDouble()
    /** In seconds. */
    val time: Double? get() = json.get("time")?.asDouble()
    val trackCount: Int? get() = json.get("trackCount")?.asInt()
    val poiCount: Int? get() = json.get("poiCount")?.asInt()
    /** The places to visit, for a collecting challenge. */
    val collectingPois: List<OoiSnippet>? get() = list("collectingPois", OoiSnippet::class.java)
}
