package com.zendelix.showcase.map.features

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.location.TourPlannerUtils

/**
 * What the map draws for one thing: a marker for a snippet (with its position in the list), or
 * lines in a colour.
 */
class MapFeatures private constructor(val snippet: OoiSnippet?, val index: Int, val lines: List<List<LatLng>>, val color: Int) {

    companion object {
        /** The marker of a planned point; its index gives its letter. */
        @JvmStatic
        fun fromPointSnippet(context: Context, index: Int, snippet: OoiSnippet) =
            MapFeatures(snippet, index, emptyList(), ContextCompat.getColor(context, R.color.oa_white))

        /** A segment's line: routed ones in one colour, straight ones in another. */
        @JvmStatic
        fun fromSegment(context: Context, segment: Segment) =
            MapFeatures(null, -1, lines(segment.main), if (TourPlannerUtils.isRouted(segment)) Color.rgb(0xD3, 0x2F, 0x2F) else Color.rgb(0x8E, 0x24, 0xAA))

        /** The lines of a path as it was given, drawn in grey under the planned ones. */
        @JvmStatic
        fun fromGeoJson(geoJson: GeoJsonFeatureCollection) = MapFeatures(null, -1, lines(geoJson), Color.GRAY)

        private fun lines(collection: GeoJsonFeatureCollection?) = collection?.features.orEmpty()
            .map { feature -> feature.joinedCoordinates().map { LatLng(it.latitude, it.longitude) } }
            .filter { it.size > 1 }
    }
}
