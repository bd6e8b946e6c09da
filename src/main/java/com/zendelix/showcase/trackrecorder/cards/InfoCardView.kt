package com.zendelix.showcase.trackrecorder.cards

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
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
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.announcements.cards.RouteCourseCard

/**
 * A row of figures of the recording and the navigation, one slot for each entry of [types] in
 * their order (a null entry leaves its slot empty): each slot shows its value above its name.
 */
class InfoCardView(context: Context, private val types: List<InfoType?>) : LinearLayout(context), RouteCourseCard, DataCollectorCard {

    enum class InfoType(val label: Int) {
        CROSSING_VIEW(R.string.info_next_crossing),
        REMAINING_DISTANCE_VIEW(R.string.info_remaining_distance),
        REMAINING_TIME_VIEW(R.string.info_remaining_time),
        CURRENT_ALTITUDE_VIEW(R.string.info_altitude),
        RECORDING_TIME_VIEW(R.string.info_recording_time),
        CURRENT_SPEED_VIEW(R.string.info_speed),
        AVERAGE_SPEED_VIEW(R.string.info_average_speed),
    }

    private val values = HashMap<InfoType, TextView>()
    private val labels = HashMap<InfoType, TextView>()

    /** The average speed while moving (m/s) of the last statistics, for the time left. */
    private var averageSpeed = 0.0

    init {
        orientation = HORIZONTAL
        val padding = DimensionUtils.dpToPx(context, 8f)
        setPadding(padding, padding, padding, padding)
        types.forEach { type ->
            val slot = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            if (type != null) {
                val value = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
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
                labels[type] = label
            }
            addView(slot, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    override fun updateRoute(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, routeCourse: RouteCourse) {
        values[InfoType.CROSSING_VIEW]?.let { view ->
            val crossing = routeCourse.nextCrossing(OutputChannel.UI)
            view.text = crossing?.let { NavigationUtils.formatDistance(formatter, it.distance, 10.0) } ?: "–"
            labels[InfoType.CROSSING_VIEW]?.text = crossing?.crossing?.announcement?.sign?.text
                ?: context.getString(InfoType.CROSSING_VIEW.label)
        }
        values[InfoType.REMAINING_DISTANCE_VIEW]?.text = NavigationUtils.formatDistance(formatter, routeCourse.remainingDistance, 10.0)
        values[InfoType.REMAINING_TIME_VIEW]?.text =
            if (averageSpeed > 0) formatter.duration().format(routeCourse.remainingDistance / averageSpeed).asText(false) else "–"
    }

    override fun update(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, data: DataCollectorBundle) {
        averageSpeed = data.averageSpeed
        values[InfoType.CURRENT_ALTITUDE_VIEW]?.text = formatter.elevation().format(data.currentAltitude)
        values[InfoType.RECORDING_TIME_VIEW]?.text = formatter.duration().format(data.trackedMilliseconds / 1000.0).asText(true)
        values[InfoType.CURRENT_SPEED_VIEW]?.text = formatter.speed().format(data.currentSpeed * 3.6).text()
        values[InfoType.AVERAGE_SPEED_VIEW]?.text = formatter.speed().format(data.averageSpeed * 3.6).text()
    }
}
