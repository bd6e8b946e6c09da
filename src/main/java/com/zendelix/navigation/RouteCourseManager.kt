package com.zendelix.navigation

import android.content.Context
import android.location.Location
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollector.DataCollectorListener
import com.zendelix.datacollector.DataCollector.DataCollectorStatus
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Collects the fixes of a recording, matches them onto the navigated route and hands each
 * resulting [RouteCourse] to its listeners.
 *
 * [announcementsEnabled] and [notificationsEnabled] tell whether the route's guidance is to be
 * spoken and shown in notifications.
 */
class RouteCourseManager(
    context: Context,
    val announcementsEnabled: Boolean,
    val notificationsEnabled: Boolean
) {

    interface Listener {
        /**
         * The navigated route was replaced; [newRoute] is null when navigation ended, with
         * [destinationReached] telling whether it ended at the finish.
         */
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)

        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    private val collector = DataCollector(context.applicationContext)
    private val routeListeners = mutableListOf<Listener>()
    private var routeMatcher: RouteMatcher? = null

    /**
     * The progress along the route at the last fix; null without a route or before its first fix.
     */
    var routeCourse: RouteCourse? = null
        private set

    val state: DataCollectorStatus get() = collector.state

    /** A recording is under way, started or paused. */
    val isActive: Boolean get() = collector.state != DataCollectorStatus.STOPPED

    val latestData: DataCollectorBundle get() = collector.latestData
    val latestLocations: List<Location> get() = collector.latestLocations
    val originalLocations: List<Location> get() = collector.originalLocations

    init {
        collector.onFix = ::onFix
    }

    /**
     * Starts listening to the GPS until [release].
     */
    fun initialize() = collector.initialize()

    fun release() {
        collector.release()
        routeListeners.clear()
    }

    fun start() = collector.start()

    fun pause() = collector.pause()

    fun stop() = collector.stop()

    fun registerListener(listener: DataCollectorListener) = collector.registerListener(listener)

    fun unregisterListener(listener: DataCollectorListener) = collector.unregisterListener(listener)

    fun registerListener(listener: Listener) {
        if (listener !in routeListeners) routeListeners.add(listener)
    }

    fun unregisterListener(listener: Listener) {
        routeListeners.remove(listener)
    }

    /**
     * Navigates along the matcher's route from the next fix on; null ends the navigation.
     */
    fun setRouteMatcher(matcher: RouteMatcher?) {
        val oldRoute = routeMatcher?.route
        routeMatcher = matcher
        routeCourse = null
        if (oldRoute != null || matcher != null) {
            routeListeners.toList().forEach { it.onRouteChanged(oldRoute, matcher?.route, false) }
        }
    }

    fun recoverState(bundle: DataCollectorBundle, locations: List<Location>, status: DataCollectorStatus) =
        collector.recoverState(bundle, locations, status)

    /**
     * Each fix is matched onto the route; at the finish the navigation ends.
     */
    private fun onFix(location: Location) {
        val matcher = routeMatcher ?: return
        val course = matcher.match(location)
        routeCourse = course
        routeListeners.toList().forEach { it.onRouteCourseUpdated(course) }
        if (course.finishReached && routeMatcher === matcher) {
            routeMatcher = null
            routeListeners.toList().forEach { it.onRouteChanged(matcher.route, null, true) }
        }
    }
}
