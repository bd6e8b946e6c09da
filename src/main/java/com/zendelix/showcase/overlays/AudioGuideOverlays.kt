/*
 * Loads, once, the icon groups for each audio-guide POI from two lookups, the audio-guide source
 * and the POI snippet, and stores them by POI with new identifiers. Later calls return the same
 * map.
 */
package com.zendelix.showcase.overlays

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.marker.IconGroup
import com.zendelix.showcase.map.marker.IconGroupLookup
import com.zendelix.showcase.map.marker.IconSource

/**
 * A class representing one or several POIs with audio guides whose map features are loaded
 * once and cached per POI.
 */
class AudioGuideOverlays(oois: List<OoiDetailed>? = emptyList()) {

    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)
    /**
     * Filled by the first getAudioGuideFeatures call and never rebuilt, so the Context of later
     * calls is not used.
     */
    private var cache: MutableMap<OoiDetailed, List<IconGroup>>? = null

    fun getAudioGuideFeatures(context: Context): MutableMap<OoiDetailed, List<IconGroup>> {
        cache = cache ?: hashMapOf<OoiDetailed, List<IconGroup>>().also { result ->

            oois
                .forEach { ooi ->
                    val output =
                        IconGroupLookup.lookup(context, ooi, IconSource.GEOJSON_AUDIO_GUIDES) +
                            IconGroupLookup.lookup(context, ooi.asSnippet(), true)

                    // Fix identifiers
                    result[ooi] = output.mapIndexed { i, iconGroup ->
                        val mapIcons = iconGroup.mapIcons
                        // Groups without map icons are named by position, such as p1_2 for the
                        // third group of POI p1. Other groups take the POI id plus their first map
                        // icon's unique identifier. Every POI gets an entry, even with an empty
                        // list.
                        if (mapIcons.isNullOrEmpty()) {
                            iconGroup.newBuilder().identifier("${ooi.id}_$i").build()
                        } else {
                            // Features with map icons are identified by their first icon
                            iconGroup.newBuilder()
                                .identifier("${ooi.id}_${mapIcons.first().uniqueIdentifier(context)}")
                                .build()
                        }
                    }
                }
        }
        return cache ?: hashMapOf()
    }

    companion object
}
