package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A category with its sub-categories, how contents of the category are routed, and the map
 * overlays that fit it.
 */
class CategoryTree @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : Category(json) {
    val categories: List<CategoryTree> get() = list("categories", CategoryTree::class.java).orEmpty()

    val routing: Routing? get() = value("routing", Routing::class.java)

    val mapOverlays: List<MapOverlayType> get() = list("mapOverlays", String::class.java).orEmpty().mapNotNull { MapOverlayType.from(it) }
    /** The editing blocks the platform names for the category. */
    val resolvableViews: List<com.zendelix.sdk.objects.platformdata.ResolvableView>
        get() = list("resolvableViews", String::class.java).orEmpty().mapNotNull { raw -> com.zendelix.sdk.objects.platformdata.ResolvableView.values().firstOrNull { it.mRawValue == raw } }

    /**
     * The routing profile's category name, the profile the router uses and its speeds in km/h.
     */
    open class Routing @JsonCreator constructor(
        @JsonProperty("categoryName") open val categoryName: String?,
        @JsonProperty("routingProfile") open val routingProfile: String?,
        @JsonProperty("speed") open val speed: Speed?
    )

    class Speed @JsonCreator constructor(@JsonProperty("default") val default: Double)

    fun newBuilder() = Builder(json)

    class Builder(json: ObjectNode = emptyJson()) : JsonObject.Builder<Builder, CategoryTree>(json, ::CategoryTree) {
        fun id(id: String) = set("id", id)
        fun title(title: String?) = set("title", title)
        fun categories(categories: List<CategoryTree>) = set("categories", categories)
        fun ooiType(ooiType: OoiType?) = set("ooiType", ooiType)
        fun routing(routing: Routing?) = set("routing", routing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
