package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A whole content; read from JSON as the class of its type.
 */
open class OoiDetailed(json: ObjectNode) : IdObject(json) {
    val type: OoiType
        get() = OoiType.fromRawValue(text("type"))

    val title: String?
        get() = text("title")

    /** The content's position written in several systems; null when the content gives none. */
    val coordinates: List<com.zendelix.sdk.objects.ooi.CoordinatesItem>?
        get() = list("coordinates", com.zendelix.sdk.objects.ooi.CoordinatesItem::class.java)

    /**
     * The content in short, as lists and maps show it: a snippet over a copy of its JSON.
     */
    open fun asSnippet(): OoiSnippet = OoiSnippet(json.deepCopy())

    val primaryImage: Image?
        get() = value("primaryImage", Image::class.java)

    open val isValid: Boolean
        get() = id.isNotEmpty()

    /** The content's pictures; an audio guide carries its audio on them. */
    val images: List<Image>
        get() = list("images", Image::class.java).orEmpty()

    val texts: com.zendelix.sdk.objects.ooi.Texts? =
        value("texts", com.zendelix.sdk.objects.ooi.Texts::class.java)

    val properties: List<com.zendelix.sdk.objects.ooi.Tag> =
        list("properties", com.zendelix.sdk.objects.ooi.Tag::class.java).orEmpty()

    val seals: List<com.zendelix.sdk.objects.ooi.Tag> =
        list("seals", com.zendelix.sdk.objects.ooi.Tag::class.java).orEmpty()

    /** Where the content can be booked, if it can. */
    val bookingUrl: String? =
        text("bookingUrl")

    val priceInfo: com.zendelix.sdk.objects.ooi.PriceInfo? =
        value("priceInfo", com.zendelix.sdk.objects.ooi.PriceInfo::class.java)

    fun hasLabel(label: com.zendelix.sdk.objects.ooi.Label): Boolean =
        list("labels", String::class.java).orEmpty().contains(label.rawValue)

    /**
     * Calls the action's handle for the content's kind; a content of no known kind calls none.
     */
    open fun apply(action: OoiDetailedAction) {}

    val communityInfo: com.zendelix.sdk.objects.ooi.CommunityInfo?
        get() = value("communityInfo", com.zendelix.sdk.objects.ooi.CommunityInfo::class.java)

    /** Whether it is open now; null when the content does not say. */
    val openState: com.zendelix.sdk.objects.ooi.OpenState? =
        com.zendelix.sdk.objects.ooi.OpenState.from(text("openState"))

    /** The accessibility report made for the content, if one was. */
    val accessibilityReport: com.zendelix.sdk.objects.ooi.RelatedOoi?
        get() = value("accessibilityReport", com.zendelix.sdk.objects.ooi.RelatedOoi::class.java)

    /** The protected areas the content lies in. */
    val protectedAreas: List<com.zendelix.sdk.objects.ooi.RelatedOoi>?
        get() = list("protectedAreas", com.zendelix.sdk.objects.ooi.RelatedOoi::class.java)

    /** The content a comment, question or condition is about. */
    val relatedOoi: com.zendelix.sdk.objects.ooi.RelatedOoi?
        get() = value("relatedOoi", com.zendelix.sdk.objects.ooi.RelatedOoi::class.java)

    companion object {
        private val KINDS: Map<String, (ObjectNode) -> OoiDetailed> = mapOf(
            "tour" to ::Tour, "track" to ::Track, "challenge" to ::Challenge, "avalanche_report" to ::AvalancheReport,
            "image" to ::Image, "guide" to ::Guide, "basket" to ::Basket, "gastronomy" to ::Gastronomy, "facility" to ::Facility,
            "hut" to ::Hut, "lodging" to ::Lodging, "poi" to ::Poi, "literature" to ::Literature, "organization" to ::Organization,
            "condition" to ::Condition, "event" to ::Event, "offer" to ::Offer, "skiresort" to ::SkiResort, "story" to ::Story,
            "region" to ::Region, "webcam" to ::Webcam, "task" to ::Task, "comment" to ::Comment, "document" to ::Document,
            "user" to ::User, "knowledge_page" to ::KnowledgePage, "landing_page" to ::LandingPage, "custom_page" to ::CustomPage,
            "accessibility_report" to ::AccessibilityReport,
        )

        /**
         * A content read from the server: of the class of its kind, so that actions reach its handle.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(json: ObjectNode): OoiDetailed = KINDS[json.path("type").asText()]?.invoke(json) ?: OoiDetailed(json)
    }
}

/**
 * Builds a changed copy of a content.
 */
abstract class OoiDetailedBuilder<V : OoiDetailedBuilder<V, T>, T : OoiDetailed>(json: ObjectNode, create: (ObjectNode) -> T) :
    JsonObject.Builder<V, T>(json, create) {

    fun id(id: String) = set("id", id)

    fun meta(meta: Meta?) = set("meta", meta)

    // The planned or recorded way of tours and tracks.
    fun path(path: com.zendelix.sdk.objects.geojson.edit.TourPath?) = set("path", path)
    fun waypoints(waypoints: List<com.zendelix.sdk.objects.ooi.Waypoint>?) = set("waypoints", waypoints)
    fun category(category: com.zendelix.sdk.objects.category.Category?) = set("category", category)
    fun point(point: com.zendelix.sdk.objects.ApiLocation?) = set("point", point)
    fun bbox(bbox: com.zendelix.sdk.objects.BoundingBox?) = set("bbox", bbox)
    fun metrics(metrics: com.zendelix.sdk.objects.ooi.Metrics?) = set("metrics", metrics)

    fun primaryImage(image: Image?) = set("primaryImage", image)

    fun title(title: String?) = set("title", title)

    fun texts(texts: com.zendelix.sdk.objects.ooi.Texts?) = set("texts", texts)

    /** The short text lists show, kept beside the texts. */
    fun teaserText(teaserText: String?) = set("teaserText", teaserText)

    /**
     * Adds the image to the content's images; with replace, in the place of one with its id.
     */
    fun addImage(image: Image, replace: Boolean): V {
        val images = json.withArray("images")
        val index = images.indexOfFirst { it.path("id").asText() == image.id }
        if (replace && index >= 0) images.set(index, image.json) else images.add(image.json)
        return set("images", images)
    }

    fun removeImage(image: Image): V {
        val images = json.withArray("images")
        images.indexOfFirst { it.path("id").asText() == image.id }.takeIf { it >= 0 }?.let { images.remove(it) }
        return set("images", images)
    }
}

class Image @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {

    override fun apply(action: OoiDetailedAction) = action.handle(this)

    /** The audio that goes with the picture, as for a stop of an audio guide. */
    val audioInfo: com.zendelix.sdk.objects.ooi.snippet.AudioInfo?
        get() = value("audioInfo", com.zendelix.sdk.objects.ooi.snippet.AudioInfo::class.java)

    fun hasRelation(relation: com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation): Boolean =
        list("relations", String::class.java).orEmpty().contains(relation.name)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : OoiDetailedBuilder<Builder, Image>(json, ::Image) {
        fun addRelation(relation: com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation) =
            set("relations", json.withArray("relations").apply { if (none { it.asText() == relation.name }) add(relation.name) })
    }
}

class AvalancheReport @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}
