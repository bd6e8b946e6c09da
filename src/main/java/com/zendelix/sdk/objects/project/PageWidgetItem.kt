package com.zendelix.sdk.objects.project

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * A building block of a project page: its title and its text (HTML).
 */
abstract class PageWidgetItem(json: ObjectNode) : IdObject(json) {
    val title: String? get() = text("title")

    val htmlText: String? get() = text("text")

    companion object {
        private val KINDS: Map<String, (ObjectNode) -> PageWidgetItem> = mapOf(
            "page_widget_button" to ::PageWidgetButtonItem, "page_widget_divider" to ::PageWidgetDividerItem,
            "page_widget_map" to ::PageWidgetMapItem, "page_widget_teaser" to ::PageWidgetTeaserItem,
        )

        /** A widget read from the server: of the class of its kind; null for a kind the app doesn't know. */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(json: ObjectNode): PageWidgetItem? = KINDS[json.path("type").asText()]?.invoke(json)
    }
}

/** Text and a button that opens its URL. */
class PageWidgetButtonItem @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : PageWidgetItem(json) {
    val buttonText: String? get() = text("buttonText")

    val buttonUrl: String? get() = text("buttonUrl")
}

/** A divider with a title and an icon of the icon font. */
class PageWidgetDividerItem @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : PageWidgetItem(json) {
    /** The icon; one without a name when the divider has none. */
    val icon: Icon get() = value("icon", Icon::class.java) ?: Icon(emptyJson())

    class Icon @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : JsonObject(json) {
        val name: String? get() = text("name")
    }
}

/** A static map of the contents it lists, with text. */
class PageWidgetMapItem @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : PageWidgetItem(json) {
    /** The contents on the map, by id. */
    val dataIds: List<String>? get() = list("dataIds", String::class.java)
}

/** An image beside or below text and a button. */
class PageWidgetTeaserItem @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(json: ObjectNode) : PageWidgetItem(json) {
    enum class Appearance { LEFT, RIGHT }

    val buttonText: String? get() = text("buttonText")

    val buttonUrl: String? get() = text("buttonUrl")

    /** "#RRGGBB", or null for none. */
    val backgroundColor: String? get() = text("backgroundColor")

    val image: Image? get() = value("image", Image::class.java)

    val isTextColorLight: Boolean get() = json.path("textColorLight").asBoolean(false)

    /** Where the image stands beside the text on a wide screen; LEFT when not given. */
    val appearance: Appearance get() = Appearance.entries.firstOrNull { it.name == text("appearance") } ?: Appearance.LEFT
}
