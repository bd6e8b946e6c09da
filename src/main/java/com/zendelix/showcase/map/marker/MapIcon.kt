package com.zendelix.showcase.map.marker

import android.content.Context
import java.util.Objects

/**
 * How a marker looks: the picture at [url] (loaded by Glide and decorated by
 * [MarkerFactory.MarkerTransformation]; without one, [MarkerFactory.createMarkerBitmap] draws the
 * decoration alone) in its colour, written "#RRGGBB" (none: the accent colour).
 */
sealed class MapIcon(val url: String?, private val color: String?, private val details: String = "") {

    fun color(): String = color.orEmpty()

    /**
     * Changes whenever the rendered bitmap does, the size in pixels included.
     */
    fun cacheKey(context: Context): String =
        listOf(javaClass.simpleName, url, color, details, MarkerFactory.getIconSize(context, this)).joinToString("|")

    /**
     * A short id of the icon's look, fit for feature ids.
     */
    fun uniqueIdentifier(context: Context): String = Integer.toHexString(cacheKey(context).hashCode())

    override fun equals(other: Any?) = other is MapIcon && other.javaClass == javaClass &&
        other.url == url && other.color == color && other.details == details

    override fun hashCode() = Objects.hash(javaClass, url, color, details)
}

/** A rounded badge in the colour with the picture inside; compact ones are half the size. */
class LabelIcon @JvmOverloads constructor(url: String?, color: String?, private val compact: Boolean = false) :
    MapIcon(url, color, "compact=$compact") {
    fun isCompact() = compact
}

/** A square badge in the colour with the picture inside. */
class BadgeIcon(url: String?, color: String?) : MapIcon(url, color)

/** A badge whose picture fills it nearly to the edge. */
class LargeBadgeIcon(url: String?, color: String?) : MapIcon(url, color)

/** A round picture on a pin in the colour, with a status dot in the second colour below. */
class PinIcon(url: String?, color: String?, private val secondaryColor: String?) : MapIcon(url, color, "status=$secondaryColor") {
    fun secondaryColor(): String = secondaryColor.orEmpty()
}

/** The loaded picture with the text written on it. */
class CircleIcon(url: String?, color: String?, private val text: String?) : MapIcon(url, color, "text=$text") {
    fun text(): String = text.orEmpty()
}

/** The loaded picture as it is, drawn at the map's dot size. */
class DotIcon(url: String?, color: String?) : MapIcon(url, color)

/** The loaded picture as it is, [size] pixels wide. */
class FixedSizeIcon(url: String?, color: String?, private val size: Int) : MapIcon(url, color, "size=$size") {
    fun size() = size
}
