package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.Crossing
import kotlin.math.abs
import kotlin.math.max

/**
 * Matches the fixes of a navigation onto its route, a feature collection of the route's line and
 * its crossings (points whose properties hold the crossing's announcement), and keeps what the
 * fixes before showed.
 */
class RouteMatcher(featureCollection: GeoJsonFeatureCollection) {

    private class CrossingOnRoute(val featureIndex: Int, val along: Double, val crossing: Crossing)

    val route = GeoJson(featureCollection.json)

    private val line: List<ApiLocation> = featureCollection.features
        .filter { it.json.path("geometry").path("type").asText() != "Point" }
        .flatMap { it.joinedCoordinates() }

    /**
     * Meters along the route at each position of the line.
     */
    private val along: List<Double> = line.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.runningFold(0.0) { sum, d -> sum + d }

    private val length = along.lastOrNull() ?: 0.0

    private val crossings: List<CrossingOnRoute> = featureCollection.features.mapIndexedNotNull { index, feature ->
        val properties = feature.properties
        if (feature.json.path("geometry").path("type").asText() != "Point" || properties?.has("announcement") != true) null
        else CrossingOnRoute(index, project(feature.point).second, Crossing(properties))
    }.sortedBy { it.along }

    private var previous: RouteCourse? = null
    private var everOnRoute = false
    private var offRouteSince: Long? = null

    /**
     * Where along the route the direction was last decided, while on the route.
     */
    private var directionReference: Double? = null

    fun match(location: Location): RouteCourse {
        val (matched, progress) = project(ApiLocation(location.latitude, location.longitude))
        val matchedLocation = Location("route").apply {
            latitude = matched.latitude
            longitude = matched.longitude
        }
        val distanceToRoute = location.distanceTo(matchedLocation)
        val onRoute = distanceToRoute <= ON_ROUTE_METERS
        val previous = previous

        val reference = directionReference
        val wrongDirection = when {
            !onRoute -> false
            reference == null -> false
            progress < reference - DIRECTION_METERS -> true
            progress > reference + DIRECTION_METERS -> false
            else -> previous?.wrongDirection ?: false
        }
        directionReference = when {
            !onRoute -> null
            reference == null || abs(progress - reference) > DIRECTION_METERS -> progress
            else -> reference
        }

        val offSince = if (onRoute) null else offRouteSince ?: location.time
        offRouteSince = offSince

        val crossingsAhead = crossings.filter { it.along >= progress - PASSED_METERS }.map { routeCrossing(it, progress) }
        val start = crossings.firstOrNull()?.takeIf { it.along <= END_METERS }
        val finish = crossings.lastOrNull()?.takeIf { it.along >= length - END_METERS }
        val remaining = max(0.0, length - progress)

        val course = RouteCourse(
            route = route,
            locationMatch = RouteCourse.LocationMatch(location, distanceToRoute, matchedLocation),
            onRoute = onRoute,
            wrongDirection = wrongDirection,
            wasEverOnRouteBefore = everOnRoute,
            previousMatchWasOnRoute = previous?.onRoute ?: false,
            previousMatchWasWrongDirection = previous?.wrongDirection ?: false,
            offRouteMillis = if (offSince == null) 0 else location.time - offSince,
            remainingDistance = remaining,
            directionToRoute = if (onRoute) null else (location.bearingTo(matchedLocation) + 360f) % 360f,
            crossingsAhead = crossingsAhead,
            startCrossing = start?.let { RouteCrossing(it.featureIndex, abs(it.along - progress).toFloat(), it.crossing) },
            finishCrossing = finish?.let { routeCrossing(it, progress) },
            finishReached = onRoute && remaining <= END_METERS
        )
        everOnRoute = everOnRoute || onRoute
        this.previous = course
        return course
    }

    private fun routeCrossing(crossing: CrossingOnRoute, progress: Double) =
        RouteCrossing(crossing.featureIndex, max(0.0, crossing.along - progress).toFloat(), crossing.crossing)

    /**
     * The nearest point of the line to [location] and its meters along the route.
     */
    private fun project(location: ApiLocation): Pair<ApiLocation, Double> {
        val plumb = RouteMatching.calculatePlumb(line, location)
            ?: return (line.firstOrNull() ?: location) to 0.0
        val point = ApiLocation(plumb.location.latitude, plumb.location.longitude)
        return point to along[plumb.index] + line[plumb.index].distanceTo(point)
    }

    companion object {
        /**
         * Fixes this close to the line count as on the route.
         */
        private const val ON_ROUTE_METERS = 25f

        /**
         * Moving this far back along the route is the wrong direction, this far forward the right one.
         */
        private const val DIRECTION_METERS = 10.0

        /**
         * A crossing stays ahead until it is this far behind.
         */
        private const val PASSED_METERS = 5.0

        /**
         * Crossings this close to an end of the route are its start or finish.
         */
        private const val END_METERS = 20.0
    }
}

private typealias RouteCrossing = RouteCourse.RouteCrossing
