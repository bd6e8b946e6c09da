package com.zendelix.showcase.architecture.map

import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.features.MapFeatures
import com.zendelix.showcase.modules.BaseMapFragment

/**
 * A module's drawing on the map: the markers of its points, the lines of its segments, the path
 * it started from, and the one snippet highlighted. Each change is shown on the module's map.
 */
class MapOverlayController(private val fragment: BaseMapFragment) {

    private var points: Map<OoiSnippet, MapFeatures> = emptyMap()
    private var segments: Map<Segment, MapFeatures> = emptyMap()
    private var tourPath: Map<OoiDetailed, MapFeatures> = emptyMap()
    private var highlighted: OoiSnippet? = null

    fun setPointSnippets(points: Map<OoiSnippet, MapFeatures>?) = update { this.points = points.orEmpty() }

    fun setSegmentSnippets(segments: Map<Segment, MapFeatures>?) = update { this.segments = segments.orEmpty() }

    fun setTourPath(tourPath: Map<OoiDetailed, MapFeatures>?) = update { this.tourPath = tourPath.orEmpty() }

    /** Shows the snippet as an extra marker, selected. */
    fun showSnippet(snippet: OoiSnippet) = update { highlighted = snippet }

    fun clearHighlights() = update { highlighted = null }

    /** Whether the module draws on the map; then the map keeps its area as the module moves it. */
    var isActive = false
        private set

    /** The markers: the points in their order, then the highlighted snippet. */
    val snippets: List<OoiSnippet>
        get() = points.entries.sortedBy { it.value.index }.map { it.key } + listOfNotNull(highlighted)

    val lines: List<MapFragment.Line>
        get() = (tourPath.values + segments.values).flatMap { features -> features.lines.map { MapFragment.Line(it, features.color) } }

    val highlightedId: String?
        get() = highlighted?.id

    private fun update(change: () -> Unit) {
        change()
        isActive = true
        fragment.mapPresenter.show()
    }
}
