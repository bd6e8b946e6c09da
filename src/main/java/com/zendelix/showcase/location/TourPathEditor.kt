package com.zendelix.showcase.location

import android.content.Context
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.icons.SafeBuilders
import com.zendelix.showcase.framework.icons.getSummaryMetrics
import com.zendelix.showcase.framework.icons.indexOfSegment

/**
 * Helper object for editing Tours and Tracks by manipulating their [TourPath].
 *
 * This object provides utility functions for operations like adding segments to the end of a path,
 * splitting a segment of an existing path in two, and updating Tours and Tracks.
 * Changed paths are built with `newBuilder()`.
 */
object TourPathEditor {

    // Splitting segments

    /**
     * Splits a track's segment at the closest point on the segment to the given [point].
     *
     * The method first finds the index of the segment whose ID matches [segmentId], then calculates the
     * closest point on that segment's coordinates to the given [point] using route matching.
     * If a plumb point is found, the segment is split at that point.
     *
     * @param track The [Track] containing the segment to split.
     * @param segmentId The ID of the segment to split.
     * @param point The [ApiLocation] used to find the closest point on the segment.
     * @param tolerance Passed on to the [SegmentSplitter].
     * @param routingSpeed Passed on to the [SegmentSplitter].
     * @param additionalLocationDataCache A cache for additional location data.
     * @param routingCategory The [Category] to apply to the updated track.
     * @param onTrackUpdated If set, invoked once the segment index is known; its result is the track
     * that gets split instead of [track]. A `null` result aborts the split.
     * @return The newly built [Track] with the split path, or `null` if the segment is not found,
     * the location cannot be matched, or the split fails.
     */
    fun splitTrackSegment(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: AddressElevationCache,
        routingCategory: Category,
        onTrackUpdated: (() -> Track?)? = null
    ): Track? {
        val segmentIndex = findSegmentIndex(track.path, segmentId) ?: return null
        // The index comes from the original track's path but is applied to the callback's track,
        // so that track must keep the same segments in the same order. The callback runs only
        // after the segment was found.
        val updatedTrack = (if (onTrackUpdated != null) onTrackUpdated() else track) ?: return null

        val path = updatedTrack.path
        val updatedPath = splitSegment(path, segmentIndex, point, tolerance, routingSpeed) ?: return null

        return updateTrack(updatedTrack, updatedPath, additionalLocationDataCache, routingCategory)
    }

    /**
     * Splits a tour's segment at the closest point on the segment to the given [point].
     *
     * This is the equivalent of [splitTrackSegment] for [Tour] objects. It finds the segment,
     * uses route matching to find the closest point, and then splits the segment there.
     *
     * @param context The [Context], used to build the way type info of the updated tour.
     * @param tour The [Tour] containing the segment to split.
     * @param segmentId The ID of the segment to split.
     * @param point The [ApiLocation] used to find the closest point on the segment.
     * @param tolerance Passed on to the [SegmentSplitter].
     * @param routingSpeed Passed on to the [SegmentSplitter].
     * @param additionalLocationDataCache A cache for additional location data.
     * @param routingCategory The [Category] to apply to the updated tour.
     * @param onTourUpdated If set, invoked once the segment index is known; its result is the tour
     * that gets split instead of [tour]. A `null` result aborts the split.
     * @return The newly built [Tour] with the split path, or `null` if the segment is not found,
     * the location cannot be matched, or the split fails.
     */
    fun splitTourSegment(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: AddressElevationCache,
        routingCategory: Category,
        onTourUpdated: (() -> Tour?)? = null
    ): Tour? {
        val segmentIndex = findSegmentIndex(tour.path, segmentId) ?: return null
        // The index comes from the original tour's path but is applied to the callback's tour, so
        // that tour must keep the same segments in the same order. The callback runs only after
        // the segment was found.
        val updatedTour = (if (onTourUpdated != null) onTourUpdated() else tour) ?: return null

        val path = updatedTour.path
        val updatedPath = splitSegment(path, segmentIndex, point, tolerance, routingSpeed) ?: return null

        return updateTour(context, updatedTour, updatedPath, additionalLocationDataCache, routingCategory)
    }

    /**
     * Finds a segment in the [TourPath] by its ID and returns its index.
     *
     * @param path The [TourPath] to search.
     * @param segmentId The ID of the segment to find.
     * @return The index of the segment, or `null` if the path is `null`, the segment is not found
     * or the index is out of range.
     */
    private fun findSegmentIndex(path: TourPath?, segmentId: String): Int? {
        val segmentIndex = path?.indexOfSegment(segmentId) ?: return null
        // A negative index or one past the end means the segment is not in this path.
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return null
        }
        return segmentIndex
    }

    /**
     * Finds the closest point on a specified segment to the given [location] and splits the segment at the closest
     * point (the plumb point).
     *
     * @param path The [TourPath] containing the segment to split.
     * @param segmentIndex The index of the segment to split.
     * @param location The [ApiLocation] to find the closest point on the segment to.
     * @param tolerance Passed on to the [SegmentSplitter].
     * @param routingSpeed Passed on to the [SegmentSplitter].
     * @return A new [TourPath] with the original segment replaced by its two split parts,
     * or `null` if the location cannot be matched or the split fails.
     */
    private fun splitSegment(
        path: TourPath,
        segmentIndex: Int,
        location: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
    ): TourPath? {
        // The ID is read again from the path being split, so the match uses the segment at this
        // index in that path.
        val segmentId = path.segments[segmentIndex].id
        val segmentSplitter = findSegmentMatch(path, segmentId, location, tolerance, routingSpeed) ?: return null
        val splitSegments = segmentSplitter.splitAtPlumb() ?: return null
        // The first half replaces the original and the second half goes right after it. For
        // example, splitting B in [A, B, C] gives [A, B1, B2, C].
        return path.newBuilder()
            .replace(segmentIndex, splitSegments.first)
            .add(segmentIndex + 1, splitSegments.second)
            .build()
    }

    /**
     * Finds a segment in the [TourPath] by its ID (or the ID of its meta OOI) and calculates the closest
     * match (plumb point) for a given [ApiLocation].
     *
     * @param path The [TourPath] to search.
     * @param segmentId The ID of the segment to find and match against.
     * @param location The [ApiLocation] to find the closest point to on the segment's path.
     * @param tolerance Passed on to the [SegmentSplitter].
     * @param routingSpeed Passed on to the [SegmentSplitter].
     * @return A [SegmentSplitter] object that contains the segment, the segmentMatch,
     * and the points needed for splitting, or `null` if the path has no segments, the coordinates are invalid,
     * or [RouteMatching.calculatePlumb] fails to find a match.
     * @throws NoSuchElementException if no segment matches [segmentId].
     */
    private fun findSegmentMatch(
        path: TourPath,
        segmentId: String,
        location: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
    ): SegmentSplitter? {
        // `first` throws NoSuchElementException when nothing matches; the elvis only covers a null
        // segment list. Matching on the meta OOI ID as well means the first segment in path order
        // that matches either ID is used.
        val segment = path.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null
        val segmentCoordinates = segment.main?.joinedCoordinates()
        // A plumb point needs at least one line between two coordinates.
        if (segmentCoordinates == null || segmentCoordinates.size < 2) {
            return null
        }
        val segmentMatch = RouteMatching.calculatePlumb(segmentCoordinates, location) ?: return null
        // The match index marks the start of the matched line piece, and the split point lies
        // between it and the next coordinate. With 5 coordinates the index runs from 0 to 3, so
        // index + 1 always stays in range.
        val prevPoint = segmentCoordinates.getOrNull(segmentMatch.index) ?: return null
        val nextPoint = segmentCoordinates.getOrNull(segmentMatch.index + 1) ?: return null
        return SegmentSplitter(
            tolerance = tolerance,
            routingSpeed = routingSpeed,
            segment = segment,
            plumbLocation = segmentMatch,
            pointBefore = prevPoint,
            pointAfter = nextPoint,
        )
    }

    // Adding segments

    /**
     * Appends a new segment to the end of the existing [TourPath].
     *
     * The new segment's path is defined by the last coordinate of the current last segment's
     * coordinates, and its input type is set to [inputType].
     *
     * @param path The existing [TourPath] to append to.
     * @param inputType The [InputType] for the new segment, defaults to [InputType.MANUAL].
     * @return A new [TourPath] with the segment appended, or [path] itself if it has no segments.
     */
    @JvmStatic
    fun appendSegmentAtEnd(path: TourPath, inputType: InputType = InputType.MANUAL): TourPath {
        // An empty path is returned as the same instance because there is no last coordinate to
        // continue from.
        if (path.segments.size < 1) return path
        val coordinates = path.segments[path.segments.size - 1].main.joinedCoordinates()
        val lastCoordinate = coordinates.last()
        // The new segment starts as a single point at the previous end, so the path stays
        // connected. Its meta point is that same coordinate.
        val newSegment = Segment.builder()
            .from(LineString.builder().coordinates(CollectionUtils.wrap(lastCoordinate)).build())
            .meta(
                Segment.Meta.builder()
                    .inputType(inputType)
                    .point(lastCoordinate)
                    .build()
            )
            .build()
        return path.newBuilder()
            .add(newSegment)
            .build()
    }

    // Updating Tours and Tracks

    /**
     * Updates the [Tour] object with a new [TourPath] after an edit.
     *
     * This method processes the new path with [RoutingProcessor.smoothPath],
     * calculates summary metrics, and builds a new [Tour] instance.
     *
     * @param context The [Context], used to build the way type info.
     * @param current The existing [Tour] to be updated.
     * @param path The new [TourPath] containing the edits.
     * @param additionalLocationDataCache A cache for additional location data.
     * @param routingCategory The [Category] to apply to the tour.
     * @param waypoints An optional list of new [Waypoint]s. If null, the waypoints from the
     * [current] Tour are retained.
     * @return The newly built [Tour] object.
     */
    fun updateTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: AddressElevationCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
    ): Tour {
        // Smoothing runs first so that way types, bbox and metrics all describe the smoothed path,
        // not the raw edit.
        val updatedPath = RoutingProcessor.smoothPath(path, additionalLocationDataCache)
        // These metrics are computed once and written to both the tour and its client edit, so the
        // two always agree.
        val summaryMetrics = updatedPath.getSummaryMetrics()
        return current.newBuilder()
            .path(updatedPath)
            .wayTypeInfo(RoutingProcessor.wayTypeInfo(context, updatedPath))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.firstOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(summaryMetrics)
            .clientEdit(
                SafeBuilders.clientEdit(
                    current.clientEdit
                )
                    .metrics(summaryMetrics)
                    .build()
            )
            .build()
    }

    /**
     * Updates the [Track] object with a new [TourPath] after an edit.
     *
     * This method processes the new path with [RoutingProcessor.smoothPath], calculates
     * summary metrics, and builds a new [Track] instance.
     *
     * @param current The existing [Track] to be updated.
     * @param path The new [TourPath] containing the edits.
     * @param additionalLocationDataCache A cache for additional location data.
     * @param routingCategory The [Category] to apply to the track.
     * @param waypoints An optional list of new [Waypoint]s. If null, the waypoints from the
     * [current] Track are retained.
     * @return The newly built [Track] object.
     */
    fun updateTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: AddressElevationCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
    ): Track {
        // Smoothing runs first so that bbox and metrics describe the smoothed path. Unlike the
        // tour update, no way type info or client edit is set here.
        val updatedPath = RoutingProcessor.smoothPath(path, additionalLocationDataCache)
        return current.newBuilder()
            .path(updatedPath)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.firstOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(updatedPath.getSummaryMetrics())
            .build()
    }
}
