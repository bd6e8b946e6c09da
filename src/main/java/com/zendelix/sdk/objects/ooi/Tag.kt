package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A named property of a content, such as "fullyAccessible", with its title and icon.
 */
class Tag @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val name: String? get() = text("name")
    val title: String? get() = text("title")
    val iconUrl: String? get() = text("iconUrl")

    class Builder : JsonObject.Builder<Builder, Tag>(emptyJson(), ::Tag) {
        fun name(name: String?) = set("name", name)
        fun title(title: String?) = set("title", title)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * How accessible a content is for people with one kind of impairment: a classification tag, the
 * features it has, a description and a link to the full report.
 */
class Impairment @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * An empty tag when the report gives no classification.
     */
    val classification: Tag get() = value("classification", Tag::class.java) ?: Tag.builder().build()
    val properties: List<Tag> get() = list("properties", Tag::class.java).orEmpty()
    val text: String? get() = text("text")
    val reportUrl: String? get() = text("reportUrl")
}
