/*
 * Splits, edits and trims a route segment's line geometry around a matched position (the plumb
 * location) that lies between two known route points, pointBefore and pointAfter. snapPoint
 * decides whether the match counts as one of those neighbours (within tolerance, pointBefore
 * first) or as a new point between them. splitAtPlumb, replacePoint and removeEndpoint each find
 * the feature that holds the plumb index, change its coordinates and rebuild the segment through
 * RoutingProcessor, using the segment's own speed or else routingSpeed. splitAtPlumb also splits
 * per-feature from/to fractions and timestamps. splitAroundEndpoints cuts by coordinate positions
 * instead. All state is read-only, so each public call starts from the same unchanged segment and
 * the calls can run in any order.
 */
package com.zendelix.showcase.location

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.showcase.framework.icons.safeBuilder
import com.zendelix.showcase.framework.icons.toApiLocation

/**
 * plumbLocation.index counts coordinates across the joined coordinates of all features of
 * segment.main, in feature order; every method maps it back to one feature and an offset inside
 * it.
 */
class SegmentSplitter(
    val tolerance: Double,
    val segment: Segment,
    private val routingSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation
) {

    private val plumbPoint = plumbLocation.location.toApiLocation()

    val snapPoint: ApiLocation
        get() {
            // pointBefore is tested first, so when both neighbours are within tolerance the match
            // snaps to pointBefore; the when blocks below use the same order, so they agree with
            // this getter.
            return if (pointBefore.distanceTo(plumbPoint) < tolerance) {
                pointBefore
            } else if (pointAfter.distanceTo(plumbPoint) < tolerance) {
                pointAfter
            } else {
                plumbPoint
            }
        }

    /**
     * removeEndpoint returns null unless this holds.
     */
    val isAtEndpoint: Boolean
        get() = snapPoint == pointBefore || snapPoint == pointAfter

    /**
     * Helper function to split a [GeoJsonFeature] based on its coordinate array.
     * The returned `first` holds the first [fromIndex] coordinates, the returned `second` the last [toIndex] coordinates.
     * With [inclusive], both parts are additionally attached to the plumb point.
     */
    private fun splitFeature(
        feature: GeoJsonFeature,
        fromIndex: Int,
        toIndex: Int,
        inclusive: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {
        // fromIndex and toIndex are counts, not positions, so the two parts can share a
        // coordinate: with 5 coordinates, fromIndex 3 and toIndex 3 give c0..c2 and c2..c4.
        val coordinates = feature.joinedCoordinates()
        // The first fromIndex coordinates go into the first part
        val part1 = coordinates.take(fromIndex).toMutableList()
        // The last toIndex coordinates go into the second part
        val part2 = coordinates.takeLast(toIndex).toMutableList()

        // Timestamps per coordinate, if present
        val timestamps = feature.properties?.get("times")
        // A missing times property gives an empty list, and the timestamp step below is then
        // skipped.
        val numTimestamps = timestamps?.map { it.asLong() } ?: listOf()

        if (inclusive) {
            // Attach part1 and part2 to the same point
            part1.add(plumbPoint)
            // The plumb point ends part1 and starts part2, so the two halves meet at the same
            // location.
            part2.add(0, plumbPoint)
        }

        val full = LineString.builder().coordinates(coordinates).build()
        val split1 = LineString.builder().coordinates(part1).build()
        val split2 = LineString.builder().coordinates(part2).build()

        // The fraction is measured on part1 as built, plumb point included when inclusive is set.
        // Example: part1 is a quarter of the full length, from is 0.2 and to is 0.6, so splitAt =
        // 0.4 * 0.25 + 0.2 = 0.3.
        val fraction = GeoJsonUtils.length(split1) / GeoJsonUtils.length(full)
        // A "from"/"to" range is split proportionally to the length of the first part
        val from = feature.properties?.get("from")?.asDouble(Double.NaN) ?: Double.NaN
        val to = feature.properties?.get("to")?.asDouble(Double.NaN) ?: Double.NaN

        var feature1 = split1.asFeature()
        var feature2 = split2.asFeature()

        // The original properties are copied onto the parts only when both bounds are numbers.
        // Otherwise the parts keep only what asFeature gives them.
        if (!from.isNaN() && !to.isNaN()) {
            val splitAt = (to - from) * fraction + from

            feature1 = feature1.newBuilder()
                .properties(feature.properties)
                .removeProperty("to").addProperty("to", splitAt)
                .build()
            feature2 = feature2.newBuilder()
                .properties(feature.properties)
                .removeProperty("from").removeProperty("to").addProperty("from", splitAt).addProperty("to", to)
                .build()
        }

        if (numTimestamps.isNotEmpty()) {
            val ts1 = numTimestamps.take(fromIndex).toMutableList()
            val ts2 = numTimestamps.takeLast(toIndex).toMutableList()
            if (inclusive) {
                // The inserted plumb point reuses the timestamp of its neighbour on each side, so
                // there is still one timestamp per coordinate.
                ts1.add(ts1.last())
                ts2.add(0, ts2.first())
            }

            // If the counts do not match the coordinates, no new times are written, and any times
            // array copied with the properties above stays as it was.
            if (ts1.size == part1.size && ts2.size == part2.size) {
                val ts1node = ObjectMappers.getSharedValidatingMapper().createArrayNode()
                ts1.forEach { ts1node.add(it) }
                val ts2node = ObjectMappers.getSharedValidatingMapper().createArrayNode()
                ts2.forEach { ts2node.add(it) }

                feature1 = feature1.newBuilder()
                    .removeProperty("times").addProperty("times", ts1node)
                    .build()
                feature2 = feature2.newBuilder()
                    .removeProperty("times").addProperty("times", ts2node)
                    .build()
            }
        }

        return Pair(feature1, feature2)
    }

    /**
     * Splits this segment at [plumbLocation] into a part before and a part after it.
     */
    fun splitAtPlumb(): Pair<Segment, Segment> {
        val features = segment.main.features.toMutableList()

        // Find the feature containing the plumb index and the offset within it
        var idx = 0
        var featureEnd = 0
        var splitBetween = 0
        // Example: features with 3 and 4 coordinates and plumb index 5. The running end passes 3,
        // then 7, so idx = 1 and splitBetween = 5 - 3 = 2. If the index lies past every feature,
        // both values stay 0.
        for ((index, f) in segment.main.features.withIndex()) {
            val featureStart = featureEnd
            featureEnd += f.joinedCoordinates().size
            if (plumbLocation.index < featureEnd) {
                idx = index
                splitBetween = plumbLocation.index - featureStart
                break
            }
        }

        val posBefore = features.take(idx).toMutableList()

        // takeLast(lastIndex - idx) keeps only the features after idx; with 4 features and idx 1
        // that is features 2 and 3.
        val posAfter = features.takeLast(features.lastIndex - idx).toMutableList()

        val coords = features[idx].joinedCoordinates()
        val oldSplit = features[idx]

        // The branches are checked in the same order as snapPoint. Each branch puts the two halves
        // of the hit feature between the untouched features before and after it.
        when {
            // Snapped to the point before
            pointBefore.distanceTo(plumbPoint) < tolerance -> {
                // Example with 5 coordinates and splitBetween 2: the parts are c0..c2 and c2..c4,
                // so they share pointBefore.
                val parts = splitFeature(oldSplit, splitBetween + 1, coords.lastIndex - splitBetween + 1)

                posBefore.add(parts.first)
                posAfter.add(0, parts.second)
            }
            // Snapped to the point after
            pointAfter.distanceTo(plumbPoint) < tolerance -> {
                // Same example: fromIndex 4 and toIndex 2 give c0..c3 and c3..c4, so they share
                // pointAfter.
                val parts = splitFeature(oldSplit, splitBetween + 2, coords.lastIndex - splitBetween)

                posBefore.add(parts.first)
                posAfter.add(0, parts.second)
            }
            else -> { // Split with intermediate point
                // Same example: c0..c2 and c3..c4, each extended by the plumb point, give
                // c0,c1,c2,P and P,c3,c4.
                val parts = splitFeature(oldSplit, splitBetween + 1, coords.lastIndex - splitBetween, true)

                posBefore.add(parts.first)
                posAfter.add(0, parts.second)
            }
        }

        val speed = segment.meta?.routing?.speed ?: routingSpeed

        // This must run before merging, because it rewrites the list elements in place.
        normalizeFractions(posBefore, posAfter)

        val segmentPosBefore = segment.newBuilder()
            .from(RoutingProcessor.asFeatureCollectionWithMeta(GeoJsonUtils.merge(posBefore), speed))
            .build()

        // The before part keeps the original meta through newBuilder. The after part gets fresh
        // meta with the routing copied, and its point taken from its first feature, which is the
        // split half added at index 0.
        val segmentPosAfter = Segment.builder()
            .from(RoutingProcessor.asFeatureCollectionWithMeta(GeoJsonUtils.merge(posAfter), speed))
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(posAfter.first().point)
                    .build()
            )
            .build()

        return Pair(segmentPosBefore, segmentPosAfter)
    }

    private fun normalizeFractions(
        posBefore: MutableList<GeoJsonFeature>,
        posAfter: MutableList<GeoJsonFeature>
    ) {
        // The first "segment" feature after the split with a numeric from marks where the cut
        // fell, as a fraction of the old range. Features without it leave both lists unscaled.
        posAfter.filter { it.properties?.path("type")?.asText() == "segment" && !it.properties?.path("from")?.asDouble(Double.NaN)!!.isNaN() }
            .firstOrNull()
            ?.let {
                it.properties?.path("from")?.asDouble()
            }?.also { firstInSegment ->
                scaleFractions(posBefore, 1.0 / firstInSegment)
                // Example: firstInSegment 0.3 stretches the before side by 1/0.3 and the after
                // side by 1/0.7, so each side again spans 0 to 1.
                scaleFractions(posAfter, 1.0 / (1.0 - firstInSegment))
            }
    }

    /**
     * Each "segment" feature keeps its width times scale but is laid end to end from 0. Example
     * with scale 1/0.3: ranges 0–0.1 and 0.1–0.3 become 0–0.333 and 0.333–1.0. Features of other
     * types, or without both bounds, are left unchanged and do not move lastTo.
     */
    private fun scaleFractions(feature: MutableList<GeoJsonFeature>, scale: Double) {
        var lastTo = 0.0

        val it = feature.listIterator()
        while (it.hasNext()) {
            val segment = it.next()
            if (segment.properties?.path("type")?.asText() != "segment") continue

            val prevFrom = segment.properties?.path("from")?.asDouble(Double.NaN) ?: Double.NaN
            val prevTo = segment.properties?.path("to")?.asDouble(Double.NaN) ?: Double.NaN
            if (prevFrom.isNaN() || prevTo.isNaN()) continue

            // The cap keeps rounding from pushing the last bound above 1.0.
            val to = (lastTo + (prevTo - prevFrom) * scale).coerceAtMost(1.0)
            it.set(
                segment.newBuilder().removeProperty("from").removeProperty("to").addProperty("from", lastTo).addProperty("to", to).build()
            )
            lastTo = to
        }
    }

    /**
     * Replaces the point snapped to at [plumbLocation] with the given new [to] location,
     * or inserts [to] after the plumb index if no endpoint is close enough.
     */
    fun replacePoint(to: ApiLocation): Segment {
        val features = segment.main.features.toMutableList()
        var idx = 0
        var featureEnd = 0
        var splitBetween = 0
        for ((index, f) in segment.main.features.withIndex()) {
            val featureStart = featureEnd
            featureEnd += f.joinedCoordinates().size
            if (plumbLocation.index < featureEnd) {
                idx = index
                splitBetween = plumbLocation.index - featureStart
                break
            }
        }

        val oldSplit = features[idx]
        val coords = oldSplit.joinedCoordinates().toMutableList()

        when {
            pointBefore.distanceTo(plumbPoint) < tolerance -> {
                // Closest point is phrased "before"
                val pos = coords.indexOf(pointBefore)
                coords.removeAt(pos)
                coords.add(pos, to)
                features.removeAt(idx)
                // The rebuilt feature is made from the coordinates alone; the old feature's
                // properties are not passed to it.
                features.add(idx, LineString.builder().coordinates(coords).build().asFeature())
            }
            pointAfter.distanceTo(plumbPoint) < tolerance -> {
                // Closest point is phrased "after"
                val pos = coords.indexOf(pointAfter)
                coords.removeAt(pos)
                coords.add(pos, to)
                features.removeAt(idx)
                features.add(idx, LineString.builder().coordinates(coords).build().asFeature())
            }
            else -> {
                // Completely new point in between
                coords.add(splitBetween + 1, to)
                features.removeAt(idx)
                features.add(idx, LineString.builder().coordinates(coords).build().asFeature())
            }
        }

        val speed = segment.meta?.routing?.speed ?: routingSpeed

        return segment.newBuilder()
            .from(RoutingProcessor.asFeatureCollectionWithMeta(GeoJsonUtils.merge(features), speed))
            .build()
    }

    /**
     * Removes the snapped point from the segment. This only works if it is equal to the [pointBefore] or [pointAfter] (endpoints only)
     */
    fun removeEndpoint(): Segment? {
        // Only a snapped neighbour can be deleted; a plumb point between them is not a coordinate
        // of the segment.
        if (!isAtEndpoint) return null

        val features = segment.main.features.toMutableList()
        var idx = 0
        var featureEnd = 0
        for ((index, f) in segment.main.features.withIndex()) {
            featureEnd += f.joinedCoordinates().size
            if (plumbLocation.index < featureEnd) {
                idx = index
                break
            }
        }

        val oldSplit = features[idx]
        val coords = oldSplit.joinedCoordinates().toMutableList()

        when {
            pointBefore.distanceTo(plumbPoint) < tolerance -> {
                // Closest point is phrased "before"
                val pos = coords.indexOf(pointBefore)
                coords.removeAt(pos)
                features.removeAt(idx)
                // A feature left with no coordinates is dropped, not kept as an empty line.
                if (coords.isNotEmpty()) {
                    features.add(idx, LineString.builder().coordinates(coords).build().asFeature())
                }
            }
            pointAfter.distanceTo(plumbPoint) < tolerance -> {
                // Closest point is phrased "after"
                val pos = coords.indexOf(pointAfter)
                coords.removeAt(pos)
                features.removeAt(idx)
                if (coords.isNotEmpty()) {
                    features.add(idx, LineString.builder().coordinates(coords).build().asFeature())
                }
            }
            else -> return null
        }

        val speed = segment.meta?.routing?.speed ?: routingSpeed

        return segment.newBuilder()
            .from(RoutingProcessor.asFeatureCollectionWithMeta(GeoJsonUtils.merge(features), speed))
            .build()
    }

    /**
     * Splits the segment around the [pointBefore] and [pointAfter] endpoints.
     */
    fun splitAroundEndpoints(): Triple<Segment?, Segment, Segment?>? {
        if (!RoutingProcessor.isSplittable(segment)) return null

        val latLngs = segment.main?.joinedCoordinates() ?: listOf()
        val indexBefore = latLngs.indexOf(pointBefore)
        val indexAfter = latLngs.indexOf(pointAfter)
        // Both neighbours must be found as exact coordinates of the whole segment, or nothing is
        // split.
        if (indexBefore == -1 || indexAfter == -1) return null

        // A before segment exists only if coordinates come before pointBefore, and an after
        // segment only if coordinates follow pointAfter.
        val prependSegment = indexBefore > 0
        val appendSegment = indexAfter < latLngs.lastIndex

        val speed = segment.meta?.routing?.speed ?: routingSpeed

        val newSegmentBefore = if (prependSegment) {
            // take(indexBefore + 1) ends on pointBefore. With 6 coordinates, indexBefore 2 and
            // indexAfter 3, the pieces are c0..c2, [c2] and c3..c5.
            val subsetBefore = latLngs.take(indexBefore + 1)
            Segment.builder()
                .from(RoutingProcessor.coordinatesAsFeatureCollectionWithMeta(subsetBefore, speed))
                .meta(
                    segment.meta.safeBuilder()
                        .point(subsetBefore.last())
                        .inputType(InputType.MANUAL)
                        .build()
                )
                .build()
        } else null
        // The original meta goes to the before segment when one exists, and to the single-point
        // segment otherwise.
        val newMetaPoint = if (prependSegment) {
            Segment.Meta.builder()
        } else segment.meta.safeBuilder()
        // The middle segment holds only pointBefore and is marked ROUTING, while the outer pieces
        // are marked MANUAL.
        val newSegmentPoint = segment.newBuilder()
            .from(RoutingProcessor.coordinatesAsFeatureCollectionWithMeta(listOf(pointBefore), speed))
            .meta(
                newMetaPoint
                    .point(pointBefore)
                    .inputType(InputType.ROUTING)
                    .build()
            ).build()

        val newSegmentAfter = if (appendSegment) {
            // size - indexAfter coordinates are kept, so the after piece starts on pointAfter.
            val subsetAfter = latLngs.takeLast(latLngs.size - indexAfter)
            Segment.builder()
                .from(RoutingProcessor.coordinatesAsFeatureCollectionWithMeta(subsetAfter, speed))
                .meta(
                    Segment.Meta.builder()
                        .point(pointAfter)
                        .inputType(InputType.MANUAL)
                        .build()
                ).build()
        } else null

        // A null in the first or third slot means there was nothing on that side of the endpoints.
        return Triple(newSegmentBefore, newSegmentPoint, newSegmentAfter)
    }
}
