package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * A content in short, as lists and maps show it.
 */
open class OoiSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {
    val type: OoiType
        get() = OoiType.fromRawValue(text("type"))

    val title: String?
        get() = text("title")

    val teaserText: String? get() = text("teaserText")

    val point: ApiLocation? get() = value("point", ApiLocation::class.java)

    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)

    val category: Category? get() = value("category", Category::class.java)

    val primaryRegion: RelatedRegion? get() = value("primaryRegion", RelatedRegion::class.java)

    val primaryImage: Image? get() = value("primaryImage", Image::class.java)

    val labels: List<String>? get() = list("labels", String::class.java)

    /**
     * It has an id and is of the kind its class stands for.
     */
    open val isValid: Boolean
        get() = id.isNotEmpty()
}

/**
 * Builds a snippet: each setter replaces one field.
 */
abstract class OoiSnippetBuilder<B : OoiSnippetBuilder<B, T>, T : OoiSnippet>(json: ObjectNode, create: (ObjectNode) -> T) :
    JsonObject.Builder<B, T>(json, create) {
    fun id(id: String) = set("id", id)
    fun title(title: String?) = set("title", title)
    fun teaserText(teaserText: String?) = set("teaserText", teaserText)
    fun point(point: ApiLocation?) = set("point", point)
    fun bbox(bbox: BoundingBox?) = set("bbox", bbox)
    fun category(category: Category?) = set("category", category)
    fun primaryRegion(primaryRegion: RelatedRegion?) = set("primaryRegion", primaryRegion)
    fun primaryImage(primaryImage: Image?) = set("primaryImage", primaryImage)
    fun meta(meta: Meta?) = set("meta", meta)
}

class ChallengeSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    override val isValid: Boolean
        get() = super.isValid && type == OoiType.CHALLENGE
}

class AvalancheReportSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    val report: Report? get() = value("report", Report::class.java)
}

class ImageSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    enum class Relation { IS_PRIMARY, IS_GALLERY }
}

class WebcamSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class TourSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class TrackSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class RegionSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class ConditionSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class UserSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json)

class TaskSnippet @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiSnippet(json) {
    val dateOfInspection: String? get() = text("dateOfInspection")
}
