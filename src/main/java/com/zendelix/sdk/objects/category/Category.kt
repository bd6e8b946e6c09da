/*
 * A typed view over a category's JSON. Each getter reads the node again on every call. The Builder
 * writes fields into a fresh object and hands out deep copies on build.
 */
package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.snippet.GuideIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category of a content, as the content names it.
 */
open class Category @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val id: String? get() = text("id")
    val title: String? get() = text("title")
    /**
     * When the field is missing, text() gives null, and that null is passed on to fromRawValue.
     */
    val ooiType: OoiType get() = OoiType.fromRawValue(text("ooiType"))
    /**
     * The icon is parsed again with the shared mapper on each access. It is null when the field is
     * missing or is JSON null.
     */
    val icon: GuideIcon? get() = value("icon", GuideIcon::class.java)

    /**
     * The build copies the JSON, so one builder can go on to make more categories without changing
     * those already built.
     */
    class Builder : JsonObject.Builder<Builder, Category>(emptyJson(), ::Category) {
        fun id(id: String) = set("id", id)
        fun title(title: String?) = set("title", title)
        fun ooiType(ooiType: OoiType) = set("ooiType", ooiType)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
