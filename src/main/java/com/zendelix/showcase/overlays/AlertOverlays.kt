/*
 * Builds, on the first call, a map from each alert to the icon groups that show it on the map,
 * then returns that same map on later calls. Alerts are split into notices and closures by
 * category checks. Each alert's groups come from a lookup with the matching icon source, plus
 * snippet icons unless hidden, and the groups are renamed per alert.
 */
package com.zendelix.showcase.overlays

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.icons.hasCategoryId3125
import com.zendelix.showcase.framework.icons.hasCategoryId8504
import com.zendelix.showcase.map.marker.IconGroup
import com.zendelix.showcase.map.marker.IconGroupLookup
import com.zendelix.showcase.map.marker.IconSource
import java.util.Objects

/**
 * A class representing alerts (conditions, regions and other details) whose map features
 * are loaded once and cached per alert.
 */
class AlertOverlays(alerts: List<OoiDetailed>, private val hideIcons: Boolean) {

    private val alerts: List<OoiDetailed> = CollectionUtils.safeCopy(alerts)
    /**
     * Stays null until the first getAlertFeatures call fills it. After that the stored map is
     * returned as is, so later Context arguments are ignored and changes a caller makes to the
     * returned map stay in the cache.
     */
    private var cache: MutableMap<OoiDetailed, List<IconGroup>>? = null

    fun getAlertFeatures(context: Context): MutableMap<OoiDetailed, List<IconGroup>> {
        cache = cache ?: hashMapOf<OoiDetailed, List<IconGroup>>().also { result ->

            val (notices, closures) = alerts
                .partition { ooi ->
                    // Alerts passing these category checks are shown as notices, all others as closures.
                    ooi is Condition && ConditionSnippet(ooi.json).hasCategoryId8504() ||
                        ooi is Region && RegionSnippet(ooi.json).hasCategoryId3125()
                }

            notices
                .forEach {
                    val features = loadFeatures(context, it, IconSource.GEOJSON_NOTICE)
                    // Alerts with no icon groups get no entry, so not every alert is a key.
                    if (features.isNotEmpty()) {
                        result[it] = features
                    }
                }

            closures
                .forEach {
                    val features = loadFeatures(context, it, IconSource.GEOJSON_CLOSURE)
                    if (features.isNotEmpty()) {
                        result[it] = features
                    }
                }

        }

        return cache ?: hashMapOf()
    }

    private fun loadFeatures(context: Context, alert: OoiDetailed, iconSource: IconSource): List<IconGroup> {
        // Groups from the source-specific lookup come first, then the snippet lookup's groups; a
        // null from either lookup counts as an empty list.
        val output = (
            IconGroupLookup.lookup(context, alert, iconSource)
                ?: emptyList()
            ) + (
            // Snippet icons are left out when icons are hidden
            if (hideIcons) emptyList()
            else (IconGroupLookup.lookup(context, alert.asSnippet())
                ?: emptyList())
        )

        // An empty result is returned unchanged. Otherwise each group gets the alert id plus its
        // position in the combined list, so alert a7 with three groups yields a7_0, a7_1 and a7_2.
        if (output.isEmpty()) {
            return output
        }

        // Fix identifiers
        return output.mapIndexed { i, iconGroup ->
            iconGroup.newBuilder().identifier("${alert.id}_$i").build()
        }
    }

    companion object {}

    /**
     * Only the alert list decides equality and the hash; the cache is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AlertOverlays

        if (alerts != other.alerts) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(alerts)
    }
}
