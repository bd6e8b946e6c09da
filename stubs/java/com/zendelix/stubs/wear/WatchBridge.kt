// Stand-in for the watch bridge: the paired watch and the Wear data layer that carries the
// navigation state to it can't be had here. Like the bridge, it follows the route courses of a
// navigation, computes the watch's state for each and fills in its texts; instead of sending it,
// it keeps the last one.
package com.zendelix.stubs.wear

import android.content.Context
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel

class WatchBridge(private val context: Context) : RouteCourseManager.Listener {

    /**
     * The state last handed to the watch; null before the first route course.
     */
    var lastState: WearNavigationState? = null
        private set

    /**
     * Whether the watch would have buzzed for the last state.
     */
    var lastNotified: Boolean = false
        private set

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        lastState = null
        lastNotified = false
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        val state = WearNavigationState(context, routeCourse)
        state.dashboardTexts?.update(
            routeCourse.nextCrossing(OutputChannel.WATCH),
            routeCourse.remainingDistance.toFloat(),
            routeCourse.locationMatch.distanceToRoute
        )
        lastNotified = WearNavigationState.notificationNeeded(lastState?.id, state.id)
        lastState = state
    }
}
