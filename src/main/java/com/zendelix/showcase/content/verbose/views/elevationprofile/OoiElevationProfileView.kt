package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The elevation profile of a tour: the heights of its points along its length, with its length
 * and its lowest and highest point. A tap expands or collapses it.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Told when the profile expands or collapses. */
    open class DefaultListener(fragment: Fragment) {
        open fun onExpand() {}
        open fun onCollapse() {}
    }

    private val listeners = mutableListOf<DefaultListener>()
    private var simplification = true
    private var expanded = false
    private var heights: List<Pair<Double, Double>> = emptyList()
    private var label = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lineColor = Color.rgb(0xD3, 0x2F, 0x2F)

    init {
        setOnClickListener {
            expanded = !expanded
            requestLayout()
            listeners.toList().forEach { if (expanded) it.onExpand() else it.onCollapse() }
        }
    }

    /** Whether close points are merged before drawing. */
    fun setSimplificationEnabled(enabled: Boolean) {
        simplification = enabled
    }

    fun addListener(listener: DefaultListener) {
        listeners.add(listener)
    }

    fun databind(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, tour: Tour) {
        val points = tour.path.segments.flatMap { it.main.joinedCoordinates() }
        var distance = 0.0
        heights = points.mapIndexedNotNull { index, point ->
            if (index > 0) distance += points[index - 1].distanceTo(point)
            if (point.hasAltitude()) distance to point.altitude else null
        }.let { list -> if (simplification) list.filterIndexed { i, _ -> i % 2 == 0 || i == list.lastIndex } else list }
        val length = tour.metrics?.length?.toDouble() ?: distance
        label = formatter.distance().format(length) + (heights.takeIf { it.isNotEmpty() }
            ?.let { " · " + formatter.elevation().format(it.minOf { h -> h.second }) + " – " + formatter.elevation().format(it.maxOf { h -> h.second }) } ?: "")
        contentDescription = label
        invalidate()
    }

    /** Shows the tour's profile. */
    fun bind(ooiId: String?, glide: GlideRequests, formatter: DateFormatHelper, tour: Tour) = databind(OAX(context), glide, formatter, tour)

    /** Shows the track's altitudes, point by point, in the colour. */
    fun bindTrack(color: Int, glide: GlideRequests, formatter: DateFormatHelper, track: Track) {
        lineColor = color
        heights = track.elevations.mapIndexed { index, altitude -> index.toDouble() to altitude }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), DimensionUtils.dpToPx(context, if (expanded) 160f else 64f))
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.DKGRAY
        paint.textSize = DimensionUtils.dp(context, 12f)
        paint.style = Paint.Style.FILL
        canvas.drawText(label, DimensionUtils.dp(context, 8f), paint.textSize + DimensionUtils.dp(context, 4f), paint)
        if (heights.size < 2) return
        val top = paint.textSize * 2
        val maxDistance = heights.last().first.takeIf { it > 0 } ?: return
        val low = heights.minOf { it.second }
        val span = (heights.maxOf { it.second } - low).takeIf { it > 0 } ?: 1.0
        val path = Path()
        heights.forEachIndexed { i, (d, h) ->
            val x = (d / maxDistance * width).toFloat()
            val y = (height - (h - low) / span * (height - top)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = DimensionUtils.dp(context, 2f)
        paint.color = lineColor
        canvas.drawPath(path, paint)
    }
}
