package com.zendelix.navigation

import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Collects the fixes of a recording, matches them onto the navigated route and hands each
 * resulting [RouteCourse] to its listeners.
 */
class RouteCourseManager {

    interface Listener {
        /**
         * The navigated route was replaced; [newRoute] is null when navigation ended, with
         * [destinationReached] telling whether it ended at the finish.
         */
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)

        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }
}
