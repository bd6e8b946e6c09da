/*
 * Builds one equal-width column per entry of types once, then refreshes the columns from two
 * sources. Route courses reach the navigation views through updateRoute, and recording statistics
 * reach the plain text slots through update. The remaining-time view reads averageSpeed, which
 * only update sets, so a new average shows there only when the next route course is bound.
 */
package com.zendelix.showcase.trackrecorder.cards

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.announcements.cards.RouteCourseCard
import com.zendelix.showcase.navigation.CallbackCrossingView
import com.zendelix.showcase.navigation.CrossingView
import com.zendelix.showcase.navigation.RouteCourseBinder

/**
 * A row of figures of the recording and the navigation, one slot for each entry of [types] in
 * their order (a null entry leaves its slot empty): each slot shows its value above its name.
 * The navigation's slots are its dashboard views, bound to each route course: the next crossing,
 * and the route values with their icon.
 */
class InfoCardView(context: Context, private val types: List<InfoType?>) : LinearLayout(context), RouteCourseCard, DataCollectorCard {

    /**
     * label is a string resource id, shown as a plain slot's caption and passed to the navigation
     * views.
     */
    enum class InfoType(val label: Int) {
        /**
         * Gets a CrossingView of its own, so its label is not used here.
         */
        CROSSING_VIEW(R.string.info_next_crossing),
        REMAINING_DISTANCE_VIEW(R.string.info_remaining_distance),
        REMAINING_TIME_VIEW(R.string.info_remaining_time),
        /**
         * This and the three entries below are plain text slots filled only by update.
         */
        CURRENT_ALTITUDE_VIEW(R.string.info_altitude),
        RECORDING_TIME_VIEW(R.string.info_recording_time),
        CURRENT_SPEED_VIEW(R.string.info_speed),
        AVERAGE_SPEED_VIEW(R.string.info_average_speed),
    }

    /**
     * Holds only the plain types present in types, so update's lookups of absent types do nothing.
     */
    private val values = HashMap<InfoType, TextView>()
    /**
     * Navigation views in slot order, each rebound on every route course.
     */
    private val routeViews = ArrayList<RouteCourseBinder>()

    /** The average speed while moving (m/s) of the last statistics, for the time left. */
    private var averageSpeed = 0.0

    init {
        orientation = HORIZONTAL
        val padding = DimensionUtils.dpToPx(context, 8f)
        setPadding(padding, padding, padding, padding)
        // A null entry still adds an empty slot, so the other entries keep their positions.
        types.forEach { type ->
            val slot = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // Only the three navigation types get a route view; the else branch also covers a null
            // entry.
            val routeView: RouteCourseBinder? = when (type) {
                InfoType.CROSSING_VIEW -> CrossingView(context)
                // The lambda runs on each bind, so the distance follows every new route course.
                InfoType.REMAINING_DISTANCE_VIEW -> CallbackCrossingView(context, type.label, R.drawable.ic_sign_finish) { view, routeCourse, formatter ->
                    view.text = NavigationUtils.formatDistance(formatter, routeCourse.remainingDistance, 10.0)
                }
                // Time left in seconds is the remaining distance over the average speed, e.g. 1800
                // m at 1.5 m/s gives 1200 s. While the average is 0, as before the first
                // statistics, the slot shows a dash.
                InfoType.REMAINING_TIME_VIEW -> CallbackCrossingView(context, type.label, R.drawable.ic_clock_16dp) { view, routeCourse, formatter ->
                    view.text = if (averageSpeed > 0) formatter.duration().format(routeCourse.remainingDistance / averageSpeed).asText(false) else "–"
                }
                else -> null
            }
            if (routeView != null) {
                routeViews.add(routeView)
                // The cast holds for both view classes created above.
                slot.addView(routeView as View)
            } else if (type != null) {
                // Shows a dash until the first statistics update.
                val value = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    // Keeps the current font family and only makes it bold.
                    setTypeface(typeface, Typeface.BOLD)
                    text = "–"
                }
                val label = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    setText(type.label)
                }
                slot.addView(value)
                slot.addView(label)
                values[type] = value
            }
            // Zero width with weight 1 splits the row evenly among all slots, empty ones included.
            addView(slot, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    override fun updateRoute(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, routeCourse: RouteCourse) {
        routeViews.forEach { it.bind(oax, requests, formatter, routeCourse) }
    }

    override fun update(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, data: DataCollectorBundle) {
        // Stored for the remaining-time view, which uses it on the next route bind.
        averageSpeed = data.averageSpeed
        values[InfoType.CURRENT_ALTITUDE_VIEW]?.text = formatter.elevation().format(data.currentAltitude)
        // Milliseconds to seconds for the duration format, e.g. 90000 ms becomes 90.0 s.
        values[InfoType.RECORDING_TIME_VIEW]?.text = formatter.duration().format(data.trackedMilliseconds / 1000.0).asText(true)
        // The factor 3.6 turns m/s into km/h, e.g. 2.5 m/s becomes 9.0.
        values[InfoType.CURRENT_SPEED_VIEW]?.text = formatter.speed().format(data.currentSpeed * 3.6).text()
        values[InfoType.AVERAGE_SPEED_VIEW]?.text = formatter.speed().format(data.averageSpeed * 3.6).text()
    }
}
