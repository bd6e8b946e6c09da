/*
 * Checks how a navigation course is rendered: on the dashboard crossing view, on a callback tile,
 * and in the states and texts the watch bridge sends. Each course comes from feeding simulated GPS
 * fixes along the NavigationRoute path to one shared RouteMatcher. Each test walks its positions
 * in a fixed order. The matcher keeps its history between calls and judges direction and progress
 * from the sequence of fixes, so reordering the steps changes the expected results.
 */
package com.zendelix.showcase.navigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.WearNavigationState
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.showcase.navigation.NavigationRoute.FINISH_LON
import com.zendelix.showcase.navigation.NavigationRoute.LAT
import com.zendelix.showcase.navigation.NavigationRoute.LON
import com.zendelix.showcase.navigation.NavigationRoute.TURN_LAT
import com.zendelix.showcase.navigation.NavigationRoute.fix
import com.zendelix.stubs.wear.WatchBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrossingViewTest {

    private val context = RuntimeEnvironment.getApplication()
    private val matcher = RouteMatcher(NavigationRoute.featureCollection())
    /**
     * Advances with every fix, so timestamps only move forward within a test.
     */
    private var seconds = 0

    /**
     * Matches a fix at the position against the route, stamped 20 s after the previous one; the
     * third fix, for example, is at 40 s, so the matcher sees steady progress.
     */
    private fun at(latitude: Double, longitude: Double): RouteCourse = matcher.match(fix(latitude, longitude, seconds++ * 20))

    @Test
    fun theDashboardTilesShowTheNextCrossingWrongDirectionAndOffRoute() {
        val oax = OAX(context)
        val glide = OAGlide.with(context)
        val formatter = DateFormatHelper.create(context)
        val view = CrossingView(context)
        // The tile writes the course's remaining distance into its text view. At the approaching
        // fix that is about 222 m to the turn plus the 500 m west leg, shown as 723 m.
        val tile = CallbackCrossingView(context, R.string.nav_dashboard_toroute, R.drawable.ic_sign_attention) { textView, course, f ->
            textView.text = NavigationUtils.formatDistance(f, course.remainingDistance)
        }
        val image = view.findViewById<ImageView>(R.id.image_crossing)
        val upper = view.findViewById<TextView>(R.id.route_course_crossing_view_upper_text)
        val lower = view.findViewById<TextView>(R.id.route_course_crossing_view_lower_text)
        // Reports the upper text as null when it is hidden, as in the wrong-way case, so the list
        // tells a hidden view apart from empty text.
        fun shown() = listOf(if (upper.visibility == View.VISIBLE) upper.text.toString() else null, lower.text.toString())
        fun color(res: Int) = ContextCompat.getColor(context, res)

        at(LAT, LON)
        // 0.0025° north of the start leaves 0.0020° of latitude, about 222 m, before the turn.
        val approaching = at(LAT + 0.0025, LON)
        view.bind(oax, glide, formatter, approaching)
        tile.bind(oax, glide, formatter, approaching)
        assertEquals(listOf("222 m", "Turn left"), shown())
        assertEquals(R.drawable.ic_sign_turn_left, shadowOf(image.drawable).createdFromResId)
        assertEquals(color(R.color.oa_black), lower.currentTextColor)
        assertEquals("723 m", (tile.getChildAt(1) as TextView).text.toString())

        // 0.00003° short of the turn is about 3 m, close enough for the distance to read Now.
        view.bind(oax, glide, formatter, at(TURN_LAT - 0.00003, LON))
        assertEquals(listOf("Now", "Turn left"), shown())

        // Back south along the route.
        view.bind(oax, glide, formatter, at(LAT + 0.0035, LON))
        assertEquals(listOf(null, "You are going the wrong way."), shown())
        assertEquals(R.drawable.ic_sign_attention, shadowOf(image.drawable).createdFromResId)
        assertEquals(color(R.color.oa_navigation_warning), lower.currentTextColor)

        // 60 m east of the route.
        view.bind(oax, glide, formatter, at(LAT + 0.0035, LON + 0.0008))
        // 0.0008° of longitude at 47° north is about 61 m, the distance shown to the route.
        assertEquals(listOf("61 m", "to the route"), shown())
        assertEquals(color(R.color.oa_navigation_danger), upper.currentTextColor)
    }

    @Test
    fun theWatchGetsAStateAndTextsForEachCourse() {
        val bridge = WatchBridge(context)
        fun watch(latitude: Double, longitude: Double): Pair<Int, String> {
            bridge.onRouteCourseUpdated(at(latitude, longitude))
            val state = bridge.lastState!!
            return state.id to state.dashboardTexts!!.message
        }

        // No fix before the first was on the route.
        assertEquals(WearNavigationState.STATE_GONE_OFF_ROUTE to "Not on the route", watch(LAT, LON))
        // 0.0035° short of the turn is about 389 m, and the message joins that distance with the
        // sign text.
        assertEquals(WearNavigationState.STATE_ON_ROUTE to "389 m Turn left", watch(LAT + 0.0010, LON))
        // The first step east of the route is reported as going off route, with the distance back
        // to it.
        assertEquals(WearNavigationState.STATE_GOING_OFF_ROUTE to "61 m to the route", watch(LAT + 0.0015, LON + 0.0008))
        assertEquals(WearNavigationState.STATE_ON_ROUTE to "278 m Turn left", watch(LAT + 0.0020, LON))
        assertEquals(WearNavigationState.STATE_BEFORE_CROSSING to "In 220 m turn left.", watch(LAT + 0.0025, LON))
        // About 22 m short of the turn counts as at the crossing; the atCrossing and afterCrossing
        // speech are joined, and this update is marked as notified.
        assertEquals(WearNavigationState.STATE_AT_CROSSING to "Turn left now then follow the path for 500 m.", watch(LAT + 0.0043, LON))
        assertEquals(true, bridge.lastNotified)
        // Moving south from 0.0043 to 0.0040 after heading north reads as wrong direction, and
        // heading north again in the next step restores the right direction.
        assertEquals(WearNavigationState.STATE_WRONG_DIRECTION to "Wrong way", watch(LAT + 0.0040, LON))
        assertEquals(WearNavigationState.STATE_RIGHT_DIRECTION_AGAIN to "You are back on the route.", watch(LAT + 0.0044, LON))
        assertEquals(WearNavigationState.STATE_FINISHED to "Destination reached", watch(TURN_LAT, FINISH_LON))
    }
}
