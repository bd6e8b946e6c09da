/*
 * Holds the small reference objects that a content embeds: other contents, its region, its marked
 * points and their icons. Each one wraps a JSON node and reads its fields on demand. Each Builder
 * starts from an empty node and writes the same keys the getters read. RelatedOoi and
 * RelatedRegion extend IdObject for their id, which their builders store under "id".
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A reference to another content, with what is needed to show it.
 */
class RelatedOoi @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {
    val title: String? get() = text("title")
    /**
     * Non-null, unlike RelatedRegion.type; OoiType.fromRawValue decides what a missing or unknown
     * type turns into.
     */
    val type: OoiType get() = OoiType.fromRawValue(text("type"))
    val category: Category? get() = value("category", Category::class.java)
    val point: ApiLocation? get() = value("point", ApiLocation::class.java)

    /** It names a content: it has an id. */
    val isValid: Boolean get() = id.isNotEmpty()

    class Builder : JsonObject.Builder<Builder, RelatedOoi>(emptyJson(), ::RelatedOoi) {
        fun id(id: String) = set("id", id)
        fun title(title: String?) = set("title", title)
        // Passes the enum itself, while RelatedRegion.Builder.type writes its rawValue. The form
        // stored here therefore depends on how OoiType is serialized.
        fun type(type: OoiType) = set("type", type)
        fun category(category: Category?) = set("category", category)
        fun point(point: ApiLocation?) = set("point", point)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A reference to the region a content lies in.
 */
class RelatedRegion @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : IdObject(json) {

    enum class Type(@get:JsonValue val rawValue: String) { CUSTOMAREA("customarea"), TOURISTIC("touristic") }

    val title: String? get() = text("title")
    /**
     * Reads the text and picks the entry whose rawValue equals it. A missing type, or a value such
     * as "other", gives null.
     */
    val type: Type? get() = Type.entries.firstOrNull { it.rawValue == text("type") }

    class Builder : JsonObject.Builder<Builder, RelatedRegion>(emptyJson(), ::RelatedRegion) {
        fun id(id: String) = set("id", id)
        /**
         * Writes rawValue, the exact string the getter matches, so a built region reads back the
         * same Type.
         */
        fun type(type: Type) = set("type", type.rawValue)
        fun title(title: String?) = set("title", title)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A point of a tour the author marked, with a title and description.
 */
class Waypoint @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
    /**
     * A missing point gives a location with both coordinates NaN instead of null. Callers always
     * get a value, but must check for NaN before treating it as a real place.
     */
    val point: ApiLocation get() = value("point", ApiLocation::class.java) ?: ApiLocation(Double.NaN, Double.NaN)
    val title: String? get() = text("title")
    val description: String? get() = text("description")
    /**
     * Jackson builds WaypointIcon from its "name" property alone, through its annotated
     * constructor.
     */
    val icon: WaypointIcon? get() = value("icon", WaypointIcon::class.java)

    class Builder : JsonObject.Builder<Builder, Waypoint>(emptyJson(), ::Waypoint) {
        fun title(title: String?) = set("title", title)
        fun icon(icon: WaypointIcon?) = set("icon", icon)
        fun description(description: String?) = set("description", description)
        // Unlike the other setters, this takes a non-null point.
        fun point(point: ApiLocation) = set("point", point)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * The sign a waypoint shows, by name (such as "flag").
 */
class WaypointIcon @JsonCreator constructor(@com.fasterxml.jackson.annotation.JsonProperty("name") val name: String) {
    /** The names of the signs. */
    object Name {
        /**
         * The value to compare with WaypointIcon.name.
         */
        const val FLAG = "flag"
    }
}
