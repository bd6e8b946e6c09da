package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A challenge, with the user's participation once they joined it.
 */
class Challenge @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val goal: ChallengeGoal? get() = value("goal", ChallengeGoal::class.java)

    val challengeParticipant: ChallengeParticipant? get() = value("challengeParticipant", ChallengeParticipant::class.java)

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
class ChallengeGoal @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json)
