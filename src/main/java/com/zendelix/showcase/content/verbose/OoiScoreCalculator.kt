package com.zendelix.showcase.content.verbose

import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Scores contents for ordering them.
 */
object OoiScoreCalculator {

    /**
     * The platform's ranking of the content (0 to 100), or NaN when it has none.
     */
    /**
     * Whether the content has anything for its details page: figures, ratings, texts, labels or
     * opening hours beyond its title and description.
     */
    @JvmStatic
    fun hasDetails(ooi: OoiDetailed): Boolean =
        DETAIL_FIELDS.any { field -> ooi.json.get(field)?.let { !it.isNull && !(it.isContainerNode && it.isEmpty) } == true } ||
            ooi.texts?.json?.fieldNames()?.asSequence()?.any { it != "short" && it != "long" } == true ||
            ooi.properties.isNotEmpty() || ooi.seals.isNotEmpty()

    private val DETAIL_FIELDS = listOf(
        "metrics", "ratingInfo", "season", "exposition", "mountaineeringInfo", "winterInfo", "liftsInfo", "slopesInfo",
        "snowInfo", "infogramInfo", "openTimes", "bedCountInfo", "classifications", "organizer", "activities", "regions"
    )

    @JvmStatic
    fun score(ooi: IdObject): Double = ooi.meta?.ranking ?: Double.NaN

    /**
     * The ids of the protected areas the content lies in, each once, in the content's order.
     */
    @JvmStatic
    fun collectProtectedAreaIds(ooi: com.zendelix.sdk.objects.ooi.verbose.OoiDetailed): List<String> =
        ooi.protectedAreas.orEmpty().map { it.id }.filter { it.isNotEmpty() }.distinct()

    /**
     * The ids of the accessibility reports made for the content.
     */
    @JvmStatic
    fun collectAccessibilityReports(ooi: OoiDetailed): List<String> =
        listOfNotNull(ooi.accessibilityReport?.id?.takeIf { it.isNotEmpty() })
}
