/*
 * Extension functions on SDK types that read and write address fields, format addresses, pick an
 * avalanche danger, query and re-route tour paths, map objects to related-object and author
 * records, choose accessibility icons and compute display scores. Address formatting runs from
 * GeoAddress.formatOoiAddress through toAddress into formatAddressWithOptions. Re-routing runs
 * from withCategoryRouting to withRouting, which rebuilds each segment through withSegmentRouting
 * and then replaces the path's routing meta. The functions keep no shared state. Each one returns
 * a value or a newly built object.
 */
package com.zendelix.showcase.framework.icons

import com.zendelix.alpenverein.R
import com.zendelix.geocoding.GeoAddress
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.OoiScoreCalculator
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView.ImpairmentType
import com.zendelix.showcase.location.RoutingProcessor
import kotlin.math.max

fun TaskSnippet.hasDateOfInspection(): Boolean {
    return !dateOfInspection.isNullOrEmpty()
}

fun TourSnippet.isTourSyncAllowed(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

/**
 * A missing category gives false, because the safe call yields null and null never equals the id
 * string.
 */
fun ConditionSnippet.hasCategoryId8504(): Boolean {
    return category?.id == "8504"
}

fun RegionSnippet.hasCategoryId3125(): Boolean {
    return category?.id == "3125"
}

/**
 * Returns whatever builder SyncUtils hands back, so the call can sit inside a builder chain.
 */
fun Tour.Builder.setTourSyncAllowed(allowed: Boolean): Tour.Builder {
    return SyncUtils.setIsAllowedToSync(this, allowed)
}

fun TrackSnippet.isTrackSyncAllowed(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

fun Track.Builder.setTrackSyncAllowed(allowed: Boolean): Track.Builder {
    return SyncUtils.setIsAllowedToSync(this, allowed)
}

/**
 * A missing entry, or a value that is not a String, gives null through the as? cast instead of
 * throwing.
 */
fun Address.getAddressTitle(): String? = this["title"] as? String

/**
 * Writes under the same "title" key that getAddressTitle reads, so the two keys must stay equal.
 * The county and state pairs below follow the same rule.
 */
fun Address.Builder.setAddressTitle(title: String?): Address.Builder {
    return set("title", title)
}

fun Address.getAddressCounty(): String? = this["county"] as? String

fun Address.Builder.setAddressCounty(county: String?): Address.Builder {
    return set("county", county)
}

fun Address.getAddressState(): String? = this["state"] as? String

fun Address.Builder.setAddressState(state: String?): Address.Builder {
    return set("state", state)
}

fun Address.formatAddress(separator: String): String {
    return this.formatAddressWithOptions(separator, false, false)
}

fun Address.formatAddressWithOptions(
    separator: String = "\n",
    omitRegion: Boolean = false,
    omitCountry: Boolean = false,
): String {
    // The house number is kept only together with a street. Street "Main" and number "5" give
    // "Main 5", while a null street with number "5" gives null through street?.let.
    val streetString = if (housenumber.isNullOrBlank()) {
        street
    } else {
        street?.let { "$it $housenumber" }
    }

    // Zip "12345" with town "Town" gives "12345 Town". A blank town leaves the zip alone, and a
    // blank zip leaves the town alone.
    val townString = if (zipcode.isNullOrBlank()) {
        town
    } else {
        zipcode?.let { if (town.isNullOrBlank()) it else "$it $town" }
    }

    // Blank or null parts are dropped before trimming, so nothing empty reaches joinTokens. For
    // example, ["Main 5", null, " ", "Bavaria"] becomes ["Main 5", "Bavaria"]. omitRegion drops
    // both county and state, and the trailing lambda passes each token through unchanged.
    return UriBuilder.joinTokens(
        separator,
        listOf(
            streetString,
            townString,
            if (omitRegion) null else getAddressCounty(),
            if (omitRegion) null else getAddressState(),
            if (omitCountry) null else country,
        )
            .filter { !it.isNullOrBlank() }
            .mapNotNull { it?.trim() },
    ) { it }
}

fun GeoAddress.formatOoiAddress(
    separator: String = "\n",
    omitRegion: Boolean = false,
    omitCountry: Boolean = false,
): String {
    // Converting to the SDK Address first means geocoded addresses follow exactly the same
    // formatting rules.
    return this.toAddress().formatAddressWithOptions(
        separator = separator,
        omitRegion = omitRegion,
        omitCountry = omitCountry,
    )
}

/**
 * An all-day danger wins outright. Otherwise each danger is ranked by the higher of its bottom and
 * top levels: AM with 2/3 and PM with 4/1 rank 3 and 4, so PM is returned. maxByOrNull keeps the
 * first of equal maxima, and null or empty dangers give null.
 */
fun Report.getDominantDanger(): Danger? {
    return this.dangers?.firstOrNull { it.daytime == Daytime.ALLDAY }
        ?: this.dangers?.map { Pair(it, max(it.dangerLevels.bottom, it.dangerLevels.top)) }
            ?.maxByOrNull { it.second }
            ?.first
}

fun AvalancheReportSnippet.getReportDanger(): Danger? = this.report?.getDominantDanger()

/**
 * Texts alone are enough for true, even when dangers is null or empty.
 */
fun AvalancheReportSnippet.hasTextsOrDangers(): Boolean =
    this.report?.texts != null || this.report?.dangers?.isNotEmpty() == true

/**
 * A segment matches on its own id or on the id of the object in its meta. The first match wins,
 * and -1 means no segment matched.
 */
fun TourPath.indexOfSegment(id: String): Int {
    segments.forEachIndexed { index, segment ->
        if (segment.id == id || segment.meta?.ooi?.id == id) {
            return index
        }
    }

    return -1
}

fun TourPath.getSummaryMetrics(): Metrics? {
    // The raw meta JSON is checked for a "summary" key first, so a path without one returns null
    // before meta.summary is read.
    if (!this.meta.json.has("summary")) return null
    val summary = this.meta.summary

    // Length, ascent and descent go through toInt, which truncates a floating value such as 1234.9
    // to 1234. A missing minimum or maximum altitude becomes 0, and the summary duration becomes
    // the minimal duration.
    return Metrics.builder()
        .length(summary.length.toInt())
        .elevation(
            Elevation.builder()
                .ascent(summary.ascent.toInt())
                .descent(summary.descent.toInt())
                .minAltitude(summary.minAltitude?.toInt() ?: 0)
                .maxAltitude(summary.maxAltitude?.toInt() ?: 0)
                .build(),
        )
        .duration(
            Duration
                .builder()
                .minimal(summary.duration)
                .build(),
        )
        .build()
}

/**
 * A null path is accepted and treated as having no segments. safeBuilder is called directly on
 * nullable path, meta and routing values with its result chained, so every level yields a builder.
 * Every segment is rebuilt first, then the path meta's routing is replaced with the given category
 * name and speed.
 */
fun TourPath?.withRouting(categoryName: String, speed: Double): TourPath {
    return (this?.segments ?: emptyList())
        .map { withSegmentRouting(it, categoryName, speed) }
        .let(this.safeBuilder()::segments)
        .let { builder ->
            builder
                .meta(
                    this?.meta.safeBuilder()
                        .routing(
                            this?.meta?.routing.safeBuilder()
                                .categoryName(categoryName)
                                .speed(speed)
                                .build(),
                        )
                        .build(),
                )
        }
        .build()
}

fun TourPath?.withCategoryRouting(newCategory: CategoryTree): TourPath {

    // Name and speed fall back to DEFAULT_ROUTING independently. A category whose routing has a
    // name but no default speed keeps its name and takes the default speed.
    val categoryName = newCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
    val speed: Double = newCategory.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default

    return this.withRouting(categoryName, speed)
}

private fun withSegmentRouting(
    segment: Segment,
    categoryName: String,
    speed: Double,
): Segment {
    // Every segment gets its main features merged and passed through RoutingProcessor with the new
    // speed, whatever its input type. A null main merges an empty list.
    val builder = segment.newBuilder()
        .from(
            RoutingProcessor.asFeatureCollectionWithMeta(
                GeoJsonUtils.merge(
                    segment.main?.features ?: emptyList(),
                ),
                speed,
            ),
        )

    // Segments without ROUTING input, including those with null meta, keep their existing meta
    // routing.
    if (segment.meta?.inputType != InputType.ROUTING) {
        return builder.build()
    }

    return builder.meta(
        segment.meta.safeBuilder()
            .routing(
                segment.meta?.routing.safeBuilder()
                    .categoryName(categoryName)
                    .speed(speed)
                    .build(),
            )
            .build(),
    )
        .build()
}

fun Segment.hasWaypointIcon(): Boolean {
    return this.meta?.waypointIcon != null
}

fun OoiSnippet.isOtherOfType(type: OtherSnippetData.Type): Boolean {
    return this.type == OoiType.OTHER && this is OtherSnippet && this.data?.type == type
}

fun OoiSnippet.toRelatedOoi(): RelatedOoi {
    return RelatedOoi.builder()
        .id(this.id)
        .category(this.category)
        .point(this.point)
        .title(this.title)
        .type(this.type)
        .build()
}

fun UserSnippet.toAuthor(): Author {
    return Author.builder()
        .id(id)
        .name(title)
        .profileImageId(primaryImage?.id)
        .labels(this.labels)
        .workflow(this.meta?.workflow)
        .build()
}

fun Tag.getImpairmentIconIds(impairmentType: ImpairmentType): List<Int> {
    val iconIds = mutableListOf<Int>()
    // Only these two tag names count as accessible. Any other tag name yields an empty list for
    // every impairment type.
    val isAccessible = (name == "fullyAccessible" || name == "partiallyAccessible")

    when (impairmentType) {
        ImpairmentType.WALKINGDISABILITY -> {
            if (isAccessible) {
                iconIds.add(R.drawable.mobilityproblems)
                iconIds.add(R.drawable.wheelchairusers)
            }
        }
        ImpairmentType.HEARINGIMPAIRMENT -> {
            if (isAccessible) {
                iconIds.add(R.drawable.hearingimpairment)
                iconIds.add(R.drawable.deafpeople)
            }
        }
        ImpairmentType.VISUALIMPAIRMENT -> {
            if (isAccessible) {
                iconIds.add(R.drawable.visualimpairment)
                iconIds.add(R.drawable.blindpeople)
            }
        }
        // Cognitive disability adds one icon, while the three cases above add two each. Impairment
        // types not listed here fall to else and return an empty list.
        ImpairmentType.COGNITIVDISABILITY -> {
            if (isAccessible) {
                iconIds.add(R.drawable.cognitiveimpairment)
            }
        }
        else -> {}
    }

    return iconIds
}

fun OoiDetailed.getDetailedScore(): Double {
    val score = OoiScoreCalculator.score(this)

    // Only NaN and exactly 0.0 are replaced. A negative score is returned as it is.
    return if (score.isNaN() || score == 0.0) {
        // 50 is the fallback when no score could be calculated
        50.0
    } else {
        score
    }
}

fun OoiSnippet.getSnippetScore(): Double {
    // Only these five types reach OoiScoreCalculator and share its NaN-or-zero fallback to 50.0.
    // Every other type returns 50.0 without being scored.
    return when (this.type) {
        OoiType.GASTRONOMY,
        OoiType.FACILITY,
        OoiType.HUT,
        OoiType.LODGING,
        OoiType.POI,
        ->
            OoiScoreCalculator.score(this).takeUnless { it.isNaN() || it == 0.0 } ?: 50.0

        else ->
            50.0
    }
}
