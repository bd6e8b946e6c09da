package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.utils.TimestampUtils

/**
 * A challenge, with the user's participation once they joined it.
 */
class Challenge @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    val goal: ChallengeGoal? get() = value("goal", ChallengeGoal::class.java)

    val challengeParticipant: ChallengeParticipant? get() = value("challengeParticipant", ChallengeParticipant::class.java)

    val endDateTime: String? get() = text("endDateTime")

    val primaryRegion: com.zendelix.sdk.objects.ooi.RelatedRegion? = value("primaryRegion", com.zendelix.sdk.objects.ooi.RelatedRegion::class.java)

    /** The period it runs, from start to end ("Jun 1, 2026 – Sep 30, 2027"); empty without dates. */
    val durationString: String
        get() = listOfNotNull(TimestampUtils.parse(text("startDateTime")), TimestampUtils.parse(endDateTime))
            .joinToString(" – ") { java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(java.util.Date(it)) }

    /** Read once, so that checks on it hold for later uses. */
    val sponsoredBy: List<OrganizationSnippet>? = list("sponsoredBy", OrganizationSnippet::class.java)


    /** Users may ask questions on it. */
    fun allowUserComments(): Boolean = json.path("allowUserComments").asBoolean()

    /** The badges a participant earns, each with its pictures. */
    val profileBadges: List<com.zendelix.sdk.objects.ooi.snippet.ProfileBadge>? get() = list("profileBadges", com.zendelix.sdk.objects.ooi.snippet.ProfileBadge::class.java)

    /** The regions in which the challenge counts. */
    val regions: List<IdObject>? = list("regions", IdObject::class.java)

    val activities: List<com.zendelix.sdk.objects.ooi.Activity> = list("activities", com.zendelix.sdk.objects.ooi.Activity::class.java).orEmpty()

    /** Joining asks the user to accept the challenge's terms first. */
    fun acceptTermsRequired(): Boolean = json.path("acceptTermsRequired").asBoolean()

    /** It has ended: its end lies in the past. */
    val isFinished: Boolean
        get() = TimestampUtils.parse(endDateTime)?.let { it <= System.currentTimeMillis() } ?: false

    /** It has begun (or names no start) and not yet ended. */
    val isRunning: Boolean
        get() = !isFinished && (TimestampUtils.parse(text("startDateTime"))?.let { it <= System.currentTimeMillis() } ?: true)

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

