package com.zendelix.sdk.objects.search

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.JsonObject

/**
 * A search suggestion: its title, what kind of search it is and where it lies.
 */
open class Suggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    enum class Type { QUERY, LOCATION, OOI, TOUR, REGION }

    val title: String get() = text("title") ?: ""
    val type: Type get() = Type.entries.firstOrNull { it.name == text("type") } ?: Type.QUERY
    open val point: ApiLocation? get() = value("point", ApiLocation::class.java)
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)

    val isValid: Boolean
        get() = title.isNotBlank()

    companion object {
        /** A search for the text. */
        @JvmStatic
        fun query(title: String) = Suggestion(emptyJson().put("title", title).put("type", Type.QUERY.name))
    }
}

/**
 * A suggested content.
 */
class OoiSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json) {
    val id: String get() = text("id") ?: ""
}

/**
 * A suggested place.
 */
class LocationSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json) {
    override val point: ApiLocation get() = super.point ?: ApiLocation(Double.NaN, Double.NaN)
}

/**
 * Coordinates the user typed.
 */
class CoordinateSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json) {
    override val point: ApiLocation get() = super.point ?: ApiLocation(Double.NaN, Double.NaN)
}

/**
 * A search for the suggestion's title.
 */
class SearchSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json)
