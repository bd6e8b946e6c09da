package com.zendelix.showcase.trackrecorder

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The category of a content of any kind, as its JSON holds it; an empty one where it has none.
 */
internal val OoiDetailed.category: Category
    get() = (json.get("category") as? ObjectNode)?.let(::Category) ?: Category(JsonObject.emptyJson())
