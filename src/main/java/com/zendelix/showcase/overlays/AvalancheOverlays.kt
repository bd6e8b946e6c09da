/*
 * Looks up each avalanche report's icon groups on the first call, renames them by report id and
 * index, and caches the map so later calls return the same instance. Only the report list decides
 * equality.
 */
package com.zendelix.showcase.overlays

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.marker.IconGroup
import com.zendelix.showcase.map.marker.IconGroupLookup
import java.util.Objects

/**
 * A class representing one or several avalanche reports whose map features are loaded
 * once and cached per report.
 */
class AvalancheOverlays(avalancheReports: List<AvalancheReportSnippet>? = emptyList()) {

    private val reports: List<AvalancheReportSnippet> = CollectionUtils.safeCopy(avalancheReports)
    /**
     * Null until the first getAvalancheFeatures call builds it; the Context of later calls is not
     * used.
     */
    private var cache: MutableMap<AvalancheReportSnippet, List<IconGroup>>? = null

    fun getAvalancheFeatures(context: Context): MutableMap<AvalancheReportSnippet, List<IconGroup>> {
        // A null lookup leaves the report out of the map, while an empty list still adds it with
        // no groups. For report r5 with two groups the identifiers are r5_0 and r5_1.
        cache = cache ?: hashMapOf<AvalancheReportSnippet, List<IconGroup>>().also { result ->

            reports
                .forEach { avalancheReport ->
                    IconGroupLookup.lookup(context, avalancheReport)
                        ?.let { iconGroups ->
                            result[avalancheReport] = iconGroups.mapIndexed { index, iconGroup ->
                                iconGroup.newBuilder().identifier("${avalancheReport.id}_${index}").build()
                            }
                        }
                }
        }
        return cache ?: hashMapOf()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AvalancheOverlays

        return reports == other.reports
    }

    override fun hashCode(): Int {
        return Objects.hash(reports)
    }
}
