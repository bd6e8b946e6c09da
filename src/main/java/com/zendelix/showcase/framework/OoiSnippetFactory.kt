/*
 * Builds OoiSnippet instances from locations, search suggestions, route segments and their split
 * points, waypoints, navigation crossings, offline maps and buddy beacons. Each public method is
 * stateless and assembles an OtherSnippet through its builder, tagging it with an OtherSnippetData
 * type; most also attach a type-specific data object that carries the source. When the source has
 * no title or teaser, the methods fall back to localized strings or formatted coordinates. Ids
 * come from the source, from a fresh random UUID on each call, or from the list position for
 * waypoints and crossings.
 */
package com.zendelix.showcase.framework

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.format.DateFormatHelper
import com.zendelix.geocoding.GeoAddress
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.icons.formatAddressWithOptions
import com.zendelix.showcase.framework.icons.formatOoiAddress
import com.zendelix.showcase.framework.icons.formattedCoordinateString
import com.zendelix.showcase.framework.icons.getAddressCounty
import com.zendelix.showcase.framework.icons.setAddressTitle
import com.zendelix.showcase.framework.icons.toAddress
import com.zendelix.showcase.framework.icons.toCoordinateItems
import com.zendelix.showcase.framework.icons.toDefaultCoordinateItems
import com.zendelix.showcase.framework.icons.toDisplayString
import com.zendelix.showcase.location.SegmentSplitter
import com.zendelix.text.TextBuilder
import java.util.UUID

/**
 * Helps to construct [OoiSnippet]s from all kinds of objects.
 */
object OoiSnippetFactory {

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun locationSnippet(
        context: Context,
        location: ApiLocation,
        geoAddress: GeoAddress? = null,
        isOwnPosition: Boolean = false,
        coordinateList: List<CoordinatesItem>? = null
    ): OoiSnippet {
        // The title comes from the geocoded title first, then from the full address including the
        // country. If both are null or empty, it becomes the localized manual-waypoint label.
        val title =
            (geoAddress?.title
                ?: geoAddress?.formatOoiAddress(", ", omitCountry = false))
                .let {
                    if (it.isNullOrEmpty()) context.getString(R.string.manually_waypoint) else it
                }
        // The condition holds only when the location has no altitude and the geocoded address
        // reports one. In that case a copy of the location is built with the address altitude,
        // which stays NaN if that altitude is null. In every other case the location is used
        // unchanged.
        val outLocation =
            if (!location.hasAltitude() && (location.hasAltitude() || geoAddress?.hasAltitude == true)) {
                val locationAltitude = if (location.hasAltitude()) location.altitude else geoAddress?.altitude
                location.newBuilder()
                    .altitude(locationAltitude ?: Double.NaN)
                    .build()
            } else {
                location
            }
        // A caller-supplied coordinate list takes precedence. Otherwise the items are derived from
        // the original location, not from outLocation.
        val coordinateItems: List<CoordinatesItem> = coordinateList ?: location.toCoordinateItems(context)
        // The same random id is used for the snippet and its category, so every call yields a
        // distinct id.
        val id = UUID.randomUUID().toString()
        // The teaser lists the coordinate items joined with "<br>". The lastModifiedAt timestamp
        // is set to the current time.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(outLocation)
            .title(title)
            .teaserText(coordinateItems.formattedCoordinateString(context, "<br>"))
            .data(
                LocationSnippetData.builder()
                    .address(geoAddress?.toAddress())
                    .isOwnPosition(isOwnPosition)
                    .coordinateItems(coordinateItems)
                    .build()
            )
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    )
                    .build()
            )
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    .build()
            )
            .build()
    }

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun ooiSuggestionSnippet(ooiSuggestion: OoiSuggestion): OoiSnippet {
        // This keeps the suggestion's own id, so repeated calls for one suggestion give equal ids.
        // Unlike the other suggestion builders, no data object is attached.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(ooiSuggestion.id)
            .point(ooiSuggestion.point)
            .bbox(ooiSuggestion.bbox)
            .title(ooiSuggestion.title)
            .build()
    }

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun locationSuggestionSnippet(locationSuggestion: LocationSuggestion): OoiSnippet {
        // A random UUID is used as the id, so two snippets built from the same suggestion never
        // share an id.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(locationSuggestion.point)
            .bbox(locationSuggestion.bbox)
            .title(locationSuggestion.title)
            .build()
    }

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun coordinateSuggestionSnippet(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
        // The suggestion title is stored both as the snippet title and as the address title inside
        // LocationSnippetData.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(coordinateSuggestion.point)
            .bbox(coordinateSuggestion.bbox)
            .title(coordinateSuggestion.title)
            .data(
                LocationSnippetData.builder()
                    .address(
                        Address.builder()
                            .setAddressTitle(coordinateSuggestion.title)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Returns a new instance or null.
     */
    @JvmStatic
    fun segmentSnippet(context: Context, index: Int, segment: Segment): OoiSnippet? {
        // A segment without a point produces no snippet.
        val location = segment.point ?: return null

        val address = segment.meta?.address
        var title = segment.meta?.title

        // Title and teaser are resolved in steps. For example, a meta title "Hut" with an address
        // gives title "Hut" and the formatted address as teaser. No title but an address gives the
        // address as title and the coordinates as teaser. An empty title gives the coordinates as
        // title and an empty teaser, and the address is dropped.
        var teaser: String? = null
        if (address != null) {
            teaser = address.formatAddressWithOptions(", ", omitCountry = false)
            // Without an own title the address becomes the title
            if (title == null) {
                title = teaser
                teaser = null
            }
        }
        // An empty but non-null title also reaches this branch, so it is replaced by the
        // coordinates.
        if (title.isNullOrEmpty()) {
            title = location.toDisplayString(context)
            teaser = ""
        } else if (teaser == null) {
            teaser = location.toDisplayString(context)
        }

        // The waypoint description, when present, overrides the computed teaser. The region title
        // is the county if there is one, otherwise the town. Segment id and index are stored in
        // the data.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
            .id(segment.id)
            .title(title)
            .category(
                Category.builder()
                    .id(segment.id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .primaryRegion(
                RelatedRegion.builder()
                    .id(segment.id)
                    .type(RelatedRegion.Type.CUSTOMAREA)
                    .title(address?.getAddressCounty() ?: address?.town)
                    .build()
            )
            .teaserText(segment.meta?.waypointDescription ?: teaser)
            .point(location)
            .data(
                SegmentSnippetData.builder()
                    .index(index)
                    .segmentId(segment.id)
                    .segmentInputType(segment.meta?.inputType)
                    .waypointTitle(title)
                    .waypointDescription(segment.meta?.waypointDescription)
                    .waypointIconName(segment.meta?.waypointIcon)
                    .build()
            )
            .build()
    }

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun segmentPointSnippet(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet {
        // The snap point becomes both the snippet point and its coordinate title. The exists flag
        // mirrors whether the split lies at a segment endpoint.
        val point = segmentPointMapping.snapPoint
        // A fresh UUID is used, so each call yields a new id even for the same split.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
            .id(UUID.randomUUID().toString())
            .title(point.toDisplayString(context))
            .point(point)
            .data(
                SegmentPointSnippetData.builder()
                    .segmentId(segmentPointMapping.segment.id)
                    .segmentInputType(segmentPointMapping.segment.meta?.inputType)
                    .tolerance(segmentPointMapping.tolerance)
                    .exists(segmentPointMapping.isAtEndpoint)
                    .build()
            )
            .build()
    }

    /**
     * Returns a new instance.
     */
    @JvmStatic
    fun waypointSnippet(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
        // The title falls back to the point's display string when the waypoint has no title. The
        // description is used unchanged as the teaser, even if it is null.
        val location = waypoint.point
        return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
            .id(id)
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .title(waypoint.title ?: location.toDisplayString(context))
            .teaserText(waypoint.description)
            .point(location)
            .data(
                WaypointSnippetData.builder()
                    .waypoint(waypoint)
                    .build()
            )
            .build()
    }

    /**
     * Returns new instances.
     */
    @JvmStatic
    fun waypointSnippets(
        context: Context,
        waypoints: List<Waypoint>
    ): List<OoiSnippet> {
        // Ids are positional, for example "waypoint_0" and "waypoint_1", so they change if the
        // list order changes.
        return waypoints.mapIndexed { i, waypoint ->
            waypointSnippet(context, "waypoint_$i", waypoint)
        }
    }

    /**
     * Returns new instances.
     */
    @JvmStatic
    fun crossingSnippets(
        context: Context,
        crossingFeatures: List<GeoJsonFeature>
    ): List<OoiSnippet> {
        // Ids are positional, for example "crossing_0", so the same feature at another index gets
        // another id.
        return crossingFeatures.mapIndexed { i, feature ->
            crossingSnippet(context, "crossing_$i", feature)
        }
    }

    // Returns a new instance.
    @JvmStatic
    private fun crossingSnippet(
        context: Context,
        id: String,
        feature: GeoJsonFeature
    ): OoiSnippet {
        // The feature properties are converted into a Crossing. The conversion runs only when
        // properties is non-null; otherwise crossing is null and every later crossing lookup falls
        // back.
        val crossing = feature
            .properties
            ?.let {
                ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties, Crossing::class.java)
            }

        // The announcement point is preferred over the feature geometry.
        val point = crossing?.announcement?.point ?: feature.point

        // A resource id of 0 from stringResForSign, which covers a null sign, is replaced by
        // nav_start_short, so getString below always receives a non-zero id.
        val nameRes = NavigationUtils.stringResForSign(crossing?.announcement?.sign)
            .let { if (it == 0) R.string.nav_start_short else it }

        // If both speech parts exist, they are joined through the linkage template. If only
        // atCrossing exists, it is used alone. If atCrossing is missing, the teaser falls back to
        // coordinates joined with "<br>", even when afterCrossing is present.
        val teaserText: String? =
            if (crossing?.announcement?.speech?.atCrossing != null) {
                if (crossing.announcement?.speech?.afterCrossing != null) {
                    TextBuilder.Factory.create(context, R.string.nav_clause_linkage_full)
                        .withFirst(crossing.announcement?.speech?.atCrossing ?: "")
                        .withSecond(crossing.announcement?.speech?.afterCrossing ?: "")
                        .build()
                } else crossing.announcement?.speech?.atCrossing
            } else {
                point.toDefaultCoordinateItems().formattedCoordinateString(context, "<br>")
            }

        // The title is the sign's string with its first letter capitalized.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(point)
            .title(context.getString(nameRes).capitalize())
            .teaserText(teaserText)
            .data(
                CrossingSnippetData.builder()
                    .crossing(crossing)
                    .build()
            )
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    )
                    .build()
            )
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    .build()
            )
            .build()
    }

    /**
     * Returns a new instance or null.
     */
    @JvmStatic
    fun offlineMapSnippet(
        context: Context,
        offlineMap: OfflineMap,
        regionAndSources: Pair<OfflineRegion, Set<String>>?
    ): OoiSnippet? {
        // The corners of every bounding box are pooled into one box. If the builder gives null, no
        // snippet is returned.
        val bbox = BoundingBox.builder()
            .points(offlineMap.boundingBoxes.flatMap {
                listOf(it.northEast, it.southWest)
            })
            .build()
            ?: return null

        // Without a region pair, both the local map id and the source expressions stay null.
        val region = regionAndSources?.first
        val localOfflineMapId = region?.getID()?.toString()

        val localOfflineMapSourcesRegularExpressions = regionAndSources?.second

        // The teaser shows the offline map's last-modified time through this formatter.
        val dateFormatter = DateFormatHelper.create(context).dateFormatter()

        // The point is the center of the combined box, and the offline map's own meta is reused
        // unchanged.
        return OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
            .title(offlineMap.title)
            .teaserText(dateFormatter.format(offlineMap.meta?.timestamp?.lastModifiedAt).format(131093))
            .id(offlineMap.id)
            .data(
                OfflineMapSnippetData.builder()
                    .offlineMap(offlineMap)
                    .localOfflineMapId(localOfflineMapId)
                    .localOfflineMapSourcesRegularExpressions(localOfflineMapSourcesRegularExpressions)
                    .build()
            )
            .point(bbox.center)
            .meta(offlineMap.meta)
            .bbox(bbox)
            .build()
    }

    /**
     * Convert a [buddyBeacon] to [OoiSnippet].
     */
    @JvmStatic
    fun buddyBeaconSnippet(buddyBeacon: BuddyBeacon): OoiSnippet {
        // The title is an empty string when the buddy or its title is missing.
        val title = buddyBeacon.message.buddy?.title.orEmpty()
        // When the message has no time, the current time is used. The chosen value fills all three
        // timestamps below, so created, client-changed and last-modified are always equal.
        val createdAt = buddyBeacon.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()

        // The snippet id is the beacon id, and the point and primary image come from the message
        // and the buddy.
        return OtherSnippet.builder(OtherSnippetData.Type.BUDDY_BEACON)
            .title(title)
            .id(buddyBeacon.id)
            .data(
                BuddyBeaconSnippetData.builder()
                    .buddyBeacon(buddyBeacon)
                    .build()
            )
            .point(buddyBeacon.message.point)
            .primaryImage(buddyBeacon.message.buddy?.primaryImage)
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .createdAt(createdAt)
                            .changedByClientAt(createdAt)
                            .lastModifiedAt(createdAt)
                            .build()
                    )
                    .build()
            )
            .build()
    }
}
