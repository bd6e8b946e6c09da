/*
 * Turns a content's JSON into a snippet object whose class follows its "type" text. Jackson calls
 * OoiSnippet.of as the delegating creator, which picks a matching subclass or falls back to plain
 * OoiSnippet. Each subclass keeps the same node and adds getters for its own fields. Those getters
 * read the node on every call; only point is read once, at construction. OoiSnippetBuilder holds
 * the setters that snippet builders share. isValid is open so a subclass can add its own
 * condition, as ChallengeSnippet does by also requiring its type.
 */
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
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Report

/**
 * A content in short, as lists and maps show it.
 */
open class OoiSnippet(json: ObjectNode) : IdObject(json), Identifiable {
    /**
     * Always non-null; even a missing "type" passes through OoiType.fromRawValue.
     */
    val type: OoiType
        get() = OoiType.fromRawValue(text("type"))

    val title: String?
        get() = text("title")

    /** Length of a route in meters, where the snippet has one. */
    val length: Double?
        get() = json.get("length")?.asDouble()

    /** Ascent of a route in meters, where the snippet has one. */
    val ascent: Double?
        get() = json.get("ascent")?.asDouble()

    /** Duration of a route in minutes, where the snippet has one. */
    val duration: Double?
        get() = json.get("duration")?.asDouble()

    val teaserText: String? get() = text("teaserText")

    /**
     * Read once, so that checks on it hold for later uses.
     */
    val point: ApiLocation? = value("point", ApiLocation::class.java)

    /**
     * Read again on every call, unlike point, so it reflects the node as it is now.
     */
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)

    val category: Category? get() = value("category", Category::class.java)

    val primaryRegion: RelatedRegion? get() = value("primaryRegion", RelatedRegion::class.java)

    val primaryImage: Image? get() = value("primaryImage", Image::class.java)

    /**
     * Plain strings as stored, not converted to Label values; may be null when there is no labels
     * array.
     */
    val labels: List<String>? get() = list("labels", String::class.java)

    /**
     * It has an id and is of the kind its class stands for.
     */
    open val isValid: Boolean
        get() = id.isNotEmpty()

    /**
     * Dispatch matches the exact text. A missing type gives an empty string from path().asText()
     * and falls into the else branch, as does any text not listed. For example, {"type":"track"}
     * gives a TrackSnippet, while {"type":"Track"} gives a plain OoiSnippet.
     */
    companion object {
        /**
         * The snippet as the class of its `type` where it has one of its own.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(json: ObjectNode): OoiSnippet = when (json.path("type").asText()) {
            "tour" -> TourSnippet(json)
            "track" -> TrackSnippet(json)
            "region" -> RegionSnippet(json)
            "condition" -> ConditionSnippet(json)
            "challenge" -> ChallengeSnippet(json)
            "image" -> ImageSnippet(json)
            "guide" -> GuideSnippet(json)
            "basket" -> BasketSnippet(json)
            "avalanche_report" -> AvalancheReportSnippet(json)
            "webcam" -> WebcamSnippet(json)
            "user" -> UserSnippet(json)
            "task" -> TaskSnippet(json)
            else -> OoiSnippet(json)
        }
    }
}

/**
 * Builds a snippet: each setter replaces one field.
 */
abstract class OoiSnippetBuilder<B : OoiSnippetBuilder<B, T>, T : OoiSnippet>(json: ObjectNode, create: (ObjectNode) -> T) :
    JsonObject.Builder<B, T>(json, create) {
    fun id(id: String) = set("id", id)
    fun title(title: String?) = set("title", title)
    fun teaserText(teaserText: String?) = set("teaserText", teaserText)
    /**
     * OoiSnippet reads point only at construction. The value set here is seen by the snippet this
     * builder creates, not by one that already exists.
     */
    fun point(point: ApiLocation?) = set("point", point)
    fun bbox(bbox: BoundingBox?) = set("bbox", bbox)
    fun category(category: Category?) = set("category", category)
    fun primaryRegion(primaryRegion: RelatedRegion?) = set("primaryRegion", primaryRegion)
    fun primaryImage(primaryImage: Image?) = set("primaryImage", primaryImage)
    fun meta(meta: Meta?) = set("meta", meta)
}

/**
 * A challenge, dated by start and end texts that isRunning and isFinished compare with the current
 * clock.
 */
class ChallengeSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /** A title with "{1}" where the goal goes. */
    val templateTitle: String? get() = text("templateTitle")
    val goal: ChallengeGoal? get() = value("goal", ChallengeGoal::class.java)
    /**
     * Elements are requested as OoiSnippet, whose delegating creator is of(), so each sponsor can
     * become the subclass its own type names.
     */
    val sponsoredBy: List<OoiSnippet>? get() = list("sponsoredBy", OoiSnippet::class.java)
    /**
     * A missing count reads as 0.
     */
    val participantsCount: Int get() = json.path("participantsCount").asInt()
    /**
     * isFinished and isRunning pass these texts to TimestampUtils.parse; a missing or unparsable
     * date counts as none. With no end, a challenge never finishes, and with no start it counts as
     * started. For example, if the end was an hour ago, isFinished is true and isRunning is false.
     * If the start is an hour ahead and there is no end, both are false.
     */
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

    /**
     * Requires the type "challenge" as well as a non-empty id. A ChallengeSnippet made directly
     * from JSON of another type is invalid, even though its getters still work.
     */
    override val isValid: Boolean
        get() = super.isValid && type == OoiType.CHALLENGE
}

class AvalancheReportSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /**
     * Null when the snippet carries no report; a Report that is present may still have no dangers.
     */
    val report: Report? get() = value("report", Report::class.java)
}

/**
 * Video and audio info are separate objects, and either may be absent.
 */
class ImageSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    val videoInfo: VideoInfo? get() = value("videoInfo", VideoInfo::class.java)
    val audioInfo: AudioInfo? get() = value("audioInfo", AudioInfo::class.java)

    enum class Relation { IS_PRIMARY, IS_GALLERY }
}

/**
 * Has no fields of its own; of() picks it for the type "webcam".
 */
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
    /**
     * The id comes from IdObject; images is null when the array is missing.
     */
    val images: List<Image>? get() = list("images", Image::class.java)
}

class VideoInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val youtubeId: String? get() = text("youtubeId")
}

class AudioInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * isValid below only checks that this url is not null or empty; it does not check its form.
     */
    val url: String? get() = text("url")

    /** It names the audio file to play. */
    val isValid: Boolean get() = !url.isNullOrEmpty()
}

class GuideCategory @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * Null when the category has no icon object.
     */
    val icon: GuideIcon? get() = value("icon", GuideIcon::class.java)
}

class GuideIcon @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String? get() = text("id")
    /** As "#RRGGBB". */
    val color: String? get() = text("color")
    val url: String? get() = text("url")
}

/**
 * Adds no fields; of() picks it for the type "tour".
 */
class TourSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

/**
 * Adds no fields; of() picks it for the type "track".
 */
class TrackSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class RegionSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /** What a protected area asks of its visitors; null for other regions. */
    val protectedAreaInfo: ProtectedAreaInfo? get() = value("protectedAreaInfo", ProtectedAreaInfo::class.java)

    /**
     * Nested under RegionSnippet; rules is null when the JSON has none.
     */
    class ProtectedAreaInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val rules: List<Rule>? get() = list("rules", Rule::class.java)
    }

    class Rule @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        /**
         * Each rule carries only a title here.
         */
        val title: String? get() = text("title")
    }
}

/**
 * Adds no fields; of() picks it for the type "condition".
 */
class ConditionSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class UserSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class TaskSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    /**
     * Kept as raw text. forContentList below reads the key "relatedOois" and turns a missing list
     * into an empty one.
     */
    val dateOfInspection: String? get() = text("dateOfInspection")

    /** The contents the task or inspection is about. */
    val forContentList: List<com.zendelix.sdk.objects.ooi.RelatedOoi> get() = list("relatedOois", com.zendelix.sdk.objects.ooi.RelatedOoi::class.java).orEmpty()
}
