package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.ChallengeGoal
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.TimestampUtils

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
    val category: Category?
        get() = value("category", Category::class.java)

    val primaryImage: Image?
        get() = value("primaryImage", Image::class.java)

    /** Length of a route in meters, where the snippet has one. */
    val length: Double?
        get() = json.get("length")?.asDouble()

    /** Ascent of a route in meters, where the snippet has one. */
    val ascent: Double?
        get() = json.get("ascent")?.asDouble()

    /** Duration of a route in minutes, where the snippet has one. */
    val duration: Double?
        get() = json.get("duration")?.asDouble()

    /**
     * It has an id and is of the kind its class stands for.
     */
    open val isValid: Boolean
        get() = id.isNotEmpty()
}

class ChallengeSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /** A title with "{1}" where the goal goes. */
    val templateTitle: String? get() = text("templateTitle")
    val goal: ChallengeGoal? get() = value("goal", ChallengeGoal::class.java)
    val sponsoredBy: List<OoiSnippet>? get() = list("sponsoredBy", OoiSnippet::class.java)
    val teaserText: String? get() = text("teaserText")
    val participantsCount: Int get() = json.path("participantsCount").asInt()
    val startDateTime: String? get() = text("startDateTime")
    val endDateTime: String? get() = text("endDateTime")
    val profileBadges: List<ProfileBadge>? get() = list("profileBadges", ProfileBadge::class.java)
    val challengeParticipant: ChallengeParticipant? get() = value("challengeParticipant", ChallengeParticipant::class.java)

    /** It has ended: its end lies in the past. */
    val isFinished: Boolean
        get() = TimestampUtils.parse(endDateTime)?.let { it <= System.currentTimeMillis() } ?: false

    /** It has started (or has no start) and not yet ended. */
    val isRunning: Boolean
        get() = !isFinished && (TimestampUtils.parse(startDateTime)?.let { it <= System.currentTimeMillis() } ?: true)

    override val isValid: Boolean
        get() = super.isValid && type == OoiType.CHALLENGE
}

class AvalancheReportSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class ImageSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    val videoInfo: VideoInfo? get() = value("videoInfo", VideoInfo::class.java)
    val audioInfo: AudioInfo? get() = value("audioInfo", AudioInfo::class.java)

    enum class Relation { IS_PRIMARY, IS_GALLERY }
}

class WebcamSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class GuideSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    val guideCategory: GuideCategory? get() = value("guideCategory", GuideCategory::class.java)
}

class BasketSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /** The list's colour, as "#RRGGBB". */
    val backgroundColor: String? get() = text("backgroundColor")
}

/** A badge that a challenge gives, with its pictures. */
class ProfileBadge @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {
    val images: List<Image>? get() = list("images", Image::class.java)
}

class VideoInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val youtubeId: String? get() = text("youtubeId")
}

class AudioInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val url: String? get() = text("url")

    /** It names the audio file to play. */
    val isValid: Boolean get() = !url.isNullOrEmpty()
}

class GuideCategory @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val icon: GuideIcon? get() = value("icon", GuideIcon::class.java)
}

class GuideIcon @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /** As "#RRGGBB". */
    val color: String? get() = text("color")
    val url: String? get() = text("url")
}
