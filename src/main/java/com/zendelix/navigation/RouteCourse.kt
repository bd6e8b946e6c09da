package com.zendelix.navigation

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel

/**
 * A snapshot of the progress along a navigated route: where the last fix lies against the route,
 * how it compares with the fixes before, and the crossings ahead. Made by
 * [com.zendelix.navigation.matching.RouteMatcher] for each fix.
 */
class RouteCourse internal constructor(
    val route: GeoJson?,
    val locationMatch: LocationMatch,
    val onRoute: Boolean,
    val wrongDirection: Boolean,
    /**
     * Whether a fix before this one was on the route.
     */
    val wasEverOnRouteBefore: Boolean,
    val previousMatchWasOnRoute: Boolean,
    val previousMatchWasWrongDirection: Boolean,
    /**
     * How long the fixes have been off the route, 0 on the route and at the first fix off it.
     */
    val offRouteMillis: Long,
    /**
     * Meters along the route from the matched point to its end.
     */
    val remainingDistance: Double,
    /**
     * The bearing (degrees from true north) from the fix to the nearest point of the route; null
     * on the route.
     */
    val directionToRoute: Float?,
    /**
     * The crossings not yet passed, nearest first.
     */
    private val crossingsAhead: List<RouteCrossing>,
    /**
     * The crossing at the route's start, with its distance along the route.
     */
    val startCrossing: RouteCrossing?,
    /**
     * The crossing at the route's end.
     */
    val finishCrossing: RouteCrossing?,
    val finishReached: Boolean
) {

    /**
     * The fix as it came and its distance in meters to the nearest point of the route, which is
     * [matchedLocation].
     */
    class LocationMatch(val rawLocation: Location, val distanceToRoute: Float, val matchedLocation: Location = rawLocation) {
        /** The fix, as the recorder names it. */
        val location: Location get() = rawLocation
    }

    /**
     * A crossing of the route: the index of its feature in the route, its distance in meters along
     * the route from the matched point and its properties.
     */
    class RouteCrossing(val featureIndex: Int, val distance: Float, val crossing: Crossing)

    /**
     * The nearest crossing ahead that has something for the channel: words to speak, or a sign to
     * show.
     */
    fun nextCrossing(channel: OutputChannel): RouteCrossing? = crossingsAhead.firstOrNull {
        when (channel) {
            OutputChannel.SPEECH -> it.crossing.announcement.speech != null
            OutputChannel.UI, OutputChannel.WATCH -> it.crossing.announcement.sign != null
        }
    }

    /**
     * Close enough that the crossing's instruction is given now.
     */
    fun shouldAnnounceAtCrossing(crossing: RouteCrossing): Boolean = crossing.distance <= AT_CROSSING_METERS

    /**
     * Near enough for a hint ahead of the crossing, but not yet at it.
     */
    fun shouldAnnounceBeforeCrossing(crossing: RouteCrossing): Boolean =
        crossing.distance > AT_CROSSING_METERS && crossing.distance <= BEFORE_CROSSING_METERS

    /**
     * The time to reach the crossing at the fix's speed; null without a speed.
     */
    fun approximatedMillisTo(crossing: RouteCrossing): Long? {
        val location = locationMatch.rawLocation
        if (!location.hasSpeed() || location.speed < MIN_SPEED) return null
        return (crossing.distance / location.speed * 1000).toLong()
    }

    companion object {
        const val AT_CROSSING_METERS = 25f
        const val BEFORE_CROSSING_METERS = 250f

        /**
         * Meters per second below which no arrival time is estimated.
         */
        private const val MIN_SPEED = 0.3f
    }
}
