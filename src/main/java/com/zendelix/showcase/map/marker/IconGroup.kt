package com.zendelix.showcase.map.marker

import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * One feature for the map, as [IconGroupLookup] finds it in a content: a marker at [position]
 * showing [mapIcons] (a dot in [color] when there are none), an [area] (its outer ring, then its
 * holes) or a [line], drawn in [color] ("#RRGGBB"; none: the source's default).
 */
class IconGroup private constructor(
    val identifier: String?,
    private val source: IconSource?,
    val mapIcons: List<MapIcon>?,
    val position: LatLng?,
    val area: List<List<LatLng>>?,
    val line: List<LatLng>?,
    val color: String?
) {

    fun source(): IconSource? = source

    fun newBuilder() = Builder(this)

    class Builder internal constructor(group: IconGroup?) {
        private var identifier = group?.identifier
        private var source = group?.source
        private var mapIcons = group?.mapIcons
        private var position = group?.position
        private var area = group?.area
        private var line = group?.line
        private var color = group?.color

        fun identifier(identifier: String?) = apply { this.identifier = identifier }
        fun source(source: IconSource?) = apply { this.source = source }
        fun mapIcons(mapIcons: List<MapIcon>?) = apply { this.mapIcons = mapIcons }
        fun position(position: LatLng?) = apply { this.position = position }
        fun area(area: List<List<LatLng>>?) = apply { this.area = area }
        fun line(line: List<LatLng>?) = apply { this.line = line }
        fun color(color: String?) = apply { this.color = color }

        fun build() = IconGroup(identifier, source, mapIcons, position, area, line, color)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder(null)
    }
}
