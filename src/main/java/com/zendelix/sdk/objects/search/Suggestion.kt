package com.zendelix.sdk.objects.search

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.JsonObject

/**
 * A search suggestion: its title and where it lies.
 */
abstract class Suggestion(json: ObjectNode) : JsonObject(json) {
    val title: String? get() = text("title")
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)
    val bbox: BoundingBox? get() = value("bbox", BoundingBox::class.java)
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
class LocationSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json)

/**
 * Coordinates the user typed.
 */
class CoordinateSuggestion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Suggestion(json)
