/*
 * Draws a track's elevations as a filled area under an outlined line, scaled to fill the padded
 * view. setData stores the list, hides the view when there are fewer than two points and triggers
 * a redraw. onDraw maps the point index to x and the elevation to y. A tap forwards the
 * extended-profile action to the listener, if one is set.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener

/**
 * A track's altitudes along the way as a filled profile; a tap asks for the extended profile.
 * Without altitudes it is GONE.
 */
class ElevationProfileView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var verboseActionListener: VerboseActionListener? = null

    private var elevations: List<Double> = emptyList()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x6643A047; style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2E7D32.toInt(); style = Paint.Style.STROKE; strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        setOnClickListener { verboseActionListener?.onAction(VerboseAction.EXTENDED_ELEVATION_PROFILE) }
    }

    fun setData(track: Track) {
        elevations = track.elevations
        // A line needs at least two points. The same check in onDraw also keeps x() from dividing
        // by zero.
        visibility = if (elevations.size < 2) GONE else VISIBLE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (elevations.size < 2) return
        val low = elevations.min()
        // The range is at least 1. A flat track at 500 gives a range of 1, and every point lands
        // on the bottom edge.
        val range = (elevations.max() - low).coerceAtLeast(1.0)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        // Points are spaced evenly by index, not by distance. Five points across w = 400 sit 100
        // px apart.
        fun x(i: Int) = paddingLeft + w * i / (elevations.size - 1)
        // The canvas y axis grows downward, so the lowest elevation maps to the bottom and the
        // highest to the top.
        fun y(e: Double) = paddingTop + h * (1 - ((e - low) / range).toFloat())
        val profile = Path().apply {
            moveTo(x(0), y(elevations[0]))
            elevations.forEachIndexed { i, e -> lineTo(x(i), y(e)) }
        }
        // A copy is closed along the bottom edge for the fill, so the outline path stays open.
        canvas.drawPath(Path(profile).apply {
            lineTo(x(elevations.size - 1), paddingTop + h)
            lineTo(x(0), paddingTop + h)
            close()
        }, fill)
        // The line is drawn after the fill, so it sits on top.
        canvas.drawPath(profile, line)
    }
}
