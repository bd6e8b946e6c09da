package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.ChallengeGoal

/**
 * A user who takes part in a challenge, with their progress and place on its leaderboard.
 */
class ChallengeParticipant @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String get() = text("id") ?: ""
    val leaderboardPosition: Int get() = json.path("leaderboardPosition").asInt()
    val progress: ChallengeProgress? get() = value("progress", ChallengeProgress::class.java)

    /** When the participant reached the goal, as an ISO-8601 text; null while not reached. */
    val completedDateTime: String? get() = text("completedDateTime")
    /** Who takes part, as the meta's author. */
    val meta: Meta? get() = value("meta", Meta::class.java)
    /** The user's tracks that count for the challenge. */
    val addedTracks: List<com.zendelix.sdk.objects.IdObject>? get() = list("addedTracks", com.zendelix.sdk.objects.IdObject::class.java)
    /** The user's tracks that the challenge did not accept. */
    val invalidTracks: List<com.zendelix.sdk.objects.IdObject>? get() = list("invalidTracks", com.zendelix.sdk.objects.IdObject::class.java)

    /** It has progress to show. */
    val isValid: Boolean get() = progress?.isValid == true

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, ChallengeParticipant>(json, ::ChallengeParticipant) {
        fun challengeId(challengeId: String) = set("challengeId", challengeId)
        fun goal(goal: ChallengeGoal?) = set("goal", goal)
        fun signupDateTime(signupDateTime: String) = set("signupDateTime", signupDateTime)
        fun progress(progress: ChallengeProgress?) = set("progress", progress)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(emptyJson())
    }
}

class ChallengeProgress @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val distanceCompleted: Double? get() = json.get("distanceCompleted")?.asDouble()
    val elevationGainCompleted: Double? get() = json.get("elevationGainCompleted")?.asDouble()
    val timeCompleted: Double? get() = json.get("timeCompleted")?.asDouble()
    val trackCountCompleted: Int? get() = json.get("trackCountCompleted")?.asInt()
    val poisCompleted: Int? get() = json.get("poisCompleted")?.asInt()
    val distanceRemaining: Double? get() = json.get("distanceRemaining")?.asDouble()
    val elevationGainRemaining: Double? get() = json.get("elevationGainRemaining")?.asDouble()
    val timeRemaining: Double? get() = json.get("timeRemaining")?.asDouble()
    val trackCountRemaining: Int? get() = json.get("trackCountRemaining")?.asInt()
    val poisRemaining: Int? get() = json.get("poisRemaining")?.asInt()
    val percentageCompleted: Double? get() = json.get("percentageCompleted")?.asDouble()
    /** The user's place on the leaderboard in words, such as "You are 3rd of 40". */
    val leaderboardMessage: String? get() = text("leaderboardMessage")

    /** It has a percentage or at least one completed amount to show. */
    val isValid: Boolean
        get() = percentageCompleted != null || listOf(distanceCompleted, elevationGainCompleted, timeCompleted, trackCountCompleted, poisCompleted).any { it != null }
    val newlyAchieved: List<ChallengeNewlyAchieved>? get() = list("newlyAchieved", ChallengeNewlyAchieved::class.java)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, ChallengeProgress>(json, ::ChallengeProgress) {
        fun newlyAchieved(newlyAchieved: List<ChallengeNewlyAchieved>) = set("newlyAchieved", newlyAchieved)
    }
}

/**
 * A place of a challenge that the user visited: its content id and type, and where they were.
 */
class ChallengeNewlyAchieved @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String? get() = text("id")

    val isValid: Boolean
        get() = listOf("id", "type", "visitedLocation").all { !text(it).isNullOrEmpty() }

    class Builder : JsonObject.Builder<Builder, ChallengeNewlyAchieved>(emptyJson(), ::ChallengeNewlyAchieved) {
        fun id(id: String) = set("id", id)
        fun type(type: String) = set("type", type)
        fun visitedLocation(visitedLocation: String) = set("visitedLocation", visitedLocation)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
