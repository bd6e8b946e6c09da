/*
 * Exposes an organization's counts from a JSON node. Each count is read on every call with
 * path().asInt(), so a missing count reads as 0 rather than null.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject

/**
 * How many contents an organization has published, and how many of its authors are active.
 */
class Stats @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * A value of 0 can mean that nothing was published or that the field was not sent; this code
     * cannot tell the two apart.
     */
    val publishedToursCount: Int get() = json.path("publishedToursCount").asInt()
    val publishedListsCount: Int get() = json.path("publishedListsCount").asInt()
    val activeAuthorsCount: Int get() = json.path("activeAuthorsCount").asInt()
    val publishedConditionsCount: Int get() = json.path("publishedConditionsCount").asInt()
    val publishedLodgingsCount: Int get() = json.path("publishedLodgingsCount").asInt()
    val publishedHutsCount: Int get() = json.path("publishedHutsCount").asInt()
    val publishedPoisCount: Int get() = json.path("publishedPoisCount").asInt()
}
