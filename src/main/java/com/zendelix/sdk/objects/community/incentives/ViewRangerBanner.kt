/*
 * A read-only view over a banner's JSON. newBuilder deep-copies that JSON so the button link can
 * be replaced without changing this banner.
 */
package com.zendelix.sdk.objects.community.incentives

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * A partner's promotion shown to community users: its texts, image and the button's link.
 */
class ViewRangerBanner @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    val title: String? get() = text("title")
    val text: String? get() = text("text")
    val imageUrl: String? get() = text("imageUrl")
    val buttonText: String? get() = text("buttonText")
    val buttonUrl: String? get() = text("buttonUrl")

    /**
     * The builder starts from a copy of this banner's whole JSON, so fields other than the one
     * replaced keep their values.
     */
    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode) : JsonObject.Builder<Builder, ViewRangerBanner>(json, ::ViewRangerBanner) {
        // Only the link is replaced. A null url still sets the field rather than removing it.
        fun buttonUrl(url: String?) = set("buttonUrl", url)
    }
}
