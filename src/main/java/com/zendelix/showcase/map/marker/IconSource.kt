package com.zendelix.showcase.map.marker

import androidx.annotation.ColorRes
import com.zendelix.alpenverein.R

/**
 * The map layer a feature belongs to: where its icons hang from their point ([anchor], moved by
 * [offsets] x/y in dp) and the colour of its areas and lines where the content names none.
 */
enum class IconSource(private val anchor: String, private val offsets: FloatArray?, @ColorRes val colorRes: Int) {
    GEOJSON_MAP_ICONS("bottom", null, R.color.map_feature),
    GEOJSON_NOTICE("center", null, R.color.map_notice),
    GEOJSON_CLOSURE("center", null, R.color.map_closure),
    GEOJSON_AUDIO_GUIDES("bottom", null, R.color.map_audio_guide),
    GEOJSON_TRACKING("center", null, R.color.map_tracking),
    GEOJSON_TRACKING_IMAGE_ICONS("bottom", null, R.color.map_tracking);

    fun anchor(): String = anchor

    fun offsets(): FloatArray? = offsets
}
