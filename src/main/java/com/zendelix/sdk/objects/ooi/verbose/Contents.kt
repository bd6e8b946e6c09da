package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.Stats
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
// The kinds of content that carry no fields of their own here; each answers its handle.

class Basket @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Comment @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Condition @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class CustomPage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Document @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Event @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Facility @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** The persons responsible for it; empty when it names none. */
    val responsiblePersons: List<UserSnippet> = list("responsiblePersons", UserSnippet::class.java).orEmpty()

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Gastronomy @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Guide @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Hut @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class KnowledgePage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class LandingPage @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Literature @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    /** Read once, so that checks on it hold for later uses. */
    val isbn: String? = text("isbn")
    val priceInfo: PriceInfo? get() = value("priceInfo", PriceInfo::class.java)

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Lodging @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Offer @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Organization @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    val stats: Stats get() = value("stats", Stats::class.java) ?: Stats(emptyJson())

    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Poi @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Region @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class SkiResort @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Story @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Task @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

class Webcam @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : OoiDetailed(json) {
    override fun apply(action: OoiDetailedAction) = action.handle(this)
}

/**
 * What a printed book costs, as a text to show.
 */
class PriceInfo @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val priceText: String? get() = text("priceText")
}
