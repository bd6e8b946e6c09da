/*
 * Draws the navigation panel for the next crossing, made of one icon and an upper and a lower text
 * line. Construction inflates the layout and shows a location-search placeholder until bind is
 * called. bind picks one of three states: on route but heading the wrong way, shown in warning
 * tone; on route, showing the next sign and its distance in black; or off route, shown in danger
 * tone with the distance to the route. setUpperText and setLowerText hide a line when its text is
 * blank and report whether the line is visible. setColor tints both lines and the icon with a
 * single color.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel

class CrossingView(context: Context) : LinearLayout(context), RouteCourseBinder {

    /**
     * Each constant holds a color resource id, which setColor resolves through ContextCompat.
     */
    enum class Tone(val textColor: Int) {
        BLACK(com.zendelix.navigation.R.color.oa_black),
        WHITE(com.zendelix.navigation.R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger)
    }

    private lateinit var imageCrossing: ImageView
    private lateinit var upperTextView: TextView
    private lateinit var lowerTextView: TextView

    init {
        initViews(context)
    }

    fun initViews(context: Context) {
        inflate(context, R.layout.view_route_course_crossing, this)

        orientation = VERTICAL
        gravity = Gravity.CENTER

        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)

        // These placeholder values stay on screen until the first bind replaces them.
        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        upperTextView.text = ""
        upperTextView.visibility = View.GONE
        lowerTextView.setText(com.zendelix.navigation.R.string.nav_dashboard_searchlocation)
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        routeCourse: RouteCourse
    ) {
        if (routeCourse.onRoute) {
            if (routeCourse.wrongDirection) {
                imageCrossing.setImageResource(com.zendelix.navigation.R.drawable.ic_sign_attention)

                // Passing null hides the upper line, so only the wrong-direction text remains.
                setUpperText(null)

                lowerTextView.text = NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.WRONG_DIRECTION)

                setColor(Tone.WARNING)
            } else {
                val nextCrossing = routeCourse.nextCrossing(OutputChannel.UI)

                val sign = nextCrossing?.crossing?.announcement?.sign
                imageCrossing.setImageResource(NavigationUtils.drawableForSign(sign))
                // A scaleX of -1 mirrors the icon horizontally. Otherwise it is reset to 1 so that
                // a mirror from an earlier bind does not carry over.
                imageCrossing.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1f else 1f

                // Uses the distance to the next crossing if there is one, and otherwise the
                // remaining route distance.
                val remainingDistance = nextCrossing?.distance?.toDouble() ?: routeCourse.remainingDistance
                val distanceText =
                    if (remainingDistance > 5.0) {
                        NavigationUtils.formatDistance(formatter, remainingDistance)
                    } else {
                        resources.getString(R.string.nav_now)
                    }

                // If the sign has text, the sign text fills the lower line and the distance moves
                // to the upper line. Otherwise the distance takes the lower line and the upper
                // line is hidden.
                if (setLowerText(sign?.text)) {
                    setUpperText(distanceText)
                } else {
                    setUpperText(null)
                    setLowerText(distanceText)
                }

                setColor(Tone.BLACK)
            }
        } else {
            imageCrossing.setImageResource(com.zendelix.navigation.R.drawable.ic_sign_attention)

            // Indicate whether the user is (very) close to the route, or still far away
            val distanceToRoute = routeCourse.locationMatch.distanceToRoute
            // For example, 10.0 shows the formatted distance together with the to-route hint,
            // while 1.0 hides the upper line and shows only the not-on-route message.
            if (distanceToRoute > 2.5) {
                setUpperText(NavigationUtils.formatDistance(formatter, distanceToRoute))
                lowerTextView.setText(R.string.nav_dashboard_toroute)
            } else {
                setUpperText(null)
                lowerTextView.setText(R.string.nav_dashboard_notonroute)
            }

            setColor(Tone.DANGER)
        }
    }

    private fun setUpperText(text: String?): Boolean {
        // Text made only of whitespace counts as blank, so it hides the line and returns false.
        return if (text.isNullOrBlank()) {
            upperTextView.text = ""
            upperTextView.visibility = View.GONE
            false
        } else {
            upperTextView.text = text
            upperTextView.visibility = View.VISIBLE
            true
        }
    }

    private fun setLowerText(text: String?): Boolean {
        return if (text.isNullOrBlank()) {
            lowerTextView.text = ""
            lowerTextView.visibility = View.GONE
            false
        } else {
            lowerTextView.text = text
            lowerTextView.visibility = View.VISIBLE
            true
        }
    }

    private fun setColor(tone: Tone) {
        val color = ContextCompat.getColor(context, tone.textColor)
        upperTextView.setTextColor(color)
        lowerTextView.setTextColor(color)
        // SRC_ATOP paints the color only over the icon's opaque pixels, which keeps the icon's
        // shape while matching the text color.
        imageCrossing.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
