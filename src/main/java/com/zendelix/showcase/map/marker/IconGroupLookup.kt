package com.zendelix.showcase.map.marker

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Finds the map features of contents in their JSON: the marker at their "point" ({lat, lon},
 * {latitude, longitude} or a GeoJSON Point) and the areas, lines and points of their "geometry"
 * (a GeoJSON geometry, Feature or FeatureCollection).
 */
object IconGroupLookup {

    private val DANGER_COLORS = intArrayOf(
        R.color.avalanche_danger_1, R.color.avalanche_danger_2, R.color.avalanche_danger_3,
        R.color.avalanche_danger_4, R.color.avalanche_danger_5
    )

    /**
     * The pieces of the content's geometry as features of [iconSource], in the content's colour
     * or else the source's; none when it has no geometry.
     */
    @JvmStatic
    @JvmOverloads
    fun lookup(context: Context, ooi: OoiDetailed, iconSource: IconSource = IconSource.GEOJSON_MAP_ICONS): List<IconGroup> =
        geometryGroups(ooi.id, ooi.json.get("geometry"), iconSource, colorOf(ooi.json) ?: colorString(context, iconSource.colorRes))

    /**
     * The content's marker at its point, a label in its icon's colour (half-sized when
     * [compact]); none when it has no point.
     */
    @JvmStatic
    @JvmOverloads
    fun lookup(context: Context, snippet: OoiSnippet, compact: Boolean = false): List<IconGroup> {
        val color = colorOf(snippet.json)
        return marker(snippet, LabelIcon(iconUrlOf(snippet.json), color, compact), color)
    }

    /**
     * The report's regions (its geometry) and its marker in the colour of its danger level;
     * null when it has neither.
     */
    @JvmStatic
    fun lookup(context: Context, report: AvalancheReportSnippet): List<IconGroup>? {
        val level = report.json.path("dangerLevel").asInt()
        val color = if (level in 1..DANGER_COLORS.size) colorString(context, DANGER_COLORS[level - 1]) else colorOf(report.json)
        val groups = geometryGroups(report.id, report.json.get("geometry"), IconSource.GEOJSON_MAP_ICONS, color) +
            marker(report, BadgeIcon(iconUrlOf(report.json), color), color)
        return groups.takeIf { it.isNotEmpty() }
    }

    /* The recorder's map: its photos and waypoints, the recorded track, the route it follows and
     * the beeline back to it. */

    /** The snippet's marker in the layer of [source]. */
    @JvmStatic
    fun createMarker(context: Context, snippet: OoiSnippet, source: IconSource): List<IconGroup> =
        lookup(context, snippet, true).map { it.newBuilder().source(source).build() }

    @JvmStatic
    fun createDefaultMarker(context: Context, snippet: OoiSnippet): List<IconGroup> = lookup(context, snippet)

    /** The lines of the track's segments in the layer of [source]; null without a path. */
    @JvmStatic
    fun createTrackGroups(context: Context, track: com.zendelix.sdk.objects.ooi.verbose.Track, source: IconSource): List<IconGroup>? {
        val color = colorString(context, source.colorRes)
        return track.path.segments.mapIndexedNotNull { i, segment ->
            segment.main.joinedCoordinates().takeIf { it.size > 1 }?.let { points ->
                IconGroup.builder().identifier("${track.id}_$i").source(source).line(points.map { LatLng(it.latitude, it.longitude) }).color(color).build()
            }
        }.takeIf { it.isNotEmpty() }
    }

    /** The lines of the route followed. */
    @JvmStatic
    fun createTemplate(template: com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection): List<IconGroup> =
        template.features.mapIndexedNotNull { i, feature ->
            feature.joinedCoordinates().takeIf { it.size > 1 }?.let { points ->
                IconGroup.builder().identifier("template_$i").source(IconSource.GEOJSON_TRACKING).line(points.map { LatLng(it.latitude, it.longitude) }).color(TEMPLATE_COLOR).build()
            }
        }

    /** A straight line from the position to the point on the route. */
    @JvmStatic
    fun createBeeline(from: com.zendelix.sdk.objects.ApiLocation, to: com.zendelix.sdk.objects.ApiLocation): List<IconGroup> = listOf(
        IconGroup.builder().identifier("beeline").source(IconSource.GEOJSON_TRACKING)
            .line(listOf(LatLng(from.latitude, from.longitude), LatLng(to.latitude, to.longitude))).color(BEELINE_COLOR).build()
    )

    private const val TEMPLATE_COLOR = "#7F7F7F"
    private const val BEELINE_COLOR = "#D32F2F"

    private fun marker(snippet: OoiSnippet, icon: MapIcon, color: String?): List<IconGroup> {
        val position = positionOf(snippet.json.get("point")) ?: return emptyList()
        return listOf(
            IconGroup.builder().identifier(snippet.id).source(IconSource.GEOJSON_MAP_ICONS)
                .mapIcons(listOf(icon)).position(position).color(color).build()
        )
    }

    private fun geometryGroups(id: String, geometry: JsonNode?, source: IconSource, color: String?): List<IconGroup> {
        val pieces = mutableListOf<IconGroup.Builder>()
        collect(geometry, pieces)
        return pieces.mapIndexed { i, piece -> piece.identifier("${id}_$i").source(source).color(color).build() }
    }

    private fun collect(node: JsonNode?, pieces: MutableList<IconGroup.Builder>) {
        node ?: return
        val coordinates = node.path("coordinates")
        when (node.path("type").asText()) {
            "FeatureCollection" -> node.path("features").forEach { collect(it, pieces) }
            "Feature" -> collect(node.get("geometry"), pieces)
            "GeometryCollection" -> node.path("geometries").forEach { collect(it, pieces) }
            "Point" -> latLngOf(coordinates)?.let { pieces += IconGroup.builder().position(it) }
            "MultiPoint" -> coordinates.mapNotNull(::latLngOf).forEach { pieces += IconGroup.builder().position(it) }
            "LineString" -> pieces += IconGroup.builder().line(lineOf(coordinates))
            "MultiLineString" -> coordinates.forEach { pieces += IconGroup.builder().line(lineOf(it)) }
            "Polygon" -> pieces += IconGroup.builder().area(coordinates.map(::lineOf))
            "MultiPolygon" -> coordinates.forEach { polygon -> pieces += IconGroup.builder().area(polygon.map(::lineOf)) }
        }
    }

    /** A GeoJSON position: [longitude, latitude(, altitude)]. */
    private fun latLngOf(position: JsonNode): LatLng? =
        if (position.size() >= 2) LatLng(position[1].asDouble(), position[0].asDouble()) else null

    private fun lineOf(positions: JsonNode): List<LatLng> = positions.mapNotNull(::latLngOf)

    private fun positionOf(point: JsonNode?): LatLng? = when {
        point == null -> null
        point.has("coordinates") -> latLngOf(point.path("coordinates"))
        point.has("lat") -> LatLng(point.path("lat").asDouble(), point.path("lon").asDouble())
        point.has("latitude") -> LatLng(point.path("latitude").asDouble(), point.path("longitude").asDouble())
        else -> null
    }

    private fun colorOf(json: JsonNode): String? = json.path("icon").path("color").textValue() ?: json.path("color").textValue()

    private fun iconUrlOf(json: JsonNode): String? = json.path("icon").path("url").textValue()

    private fun colorString(context: Context, @ColorRes colorRes: Int): String =
        String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(context, colorRes))
}
