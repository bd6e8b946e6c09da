package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The elevation profile of a tour or track: its altitudes along the way, drawn as a filled line.
 * It takes no room while the way has fewer than two altitudes.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var elevations: List<Double> = emptyList()
    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        setColor(Color.DKGRAY)
        visibility = GONE
    }

    /** Shows the tour's profile. */
    fun bind(ooiId: String?, glide: GlideRequests, formatter: DateFormatHelper, tour: Tour) {
        show(Color.DKGRAY, elevationsOf(tour))
    }

    /** Shows the track's profile in the colour. */
    fun bindTrack(color: Int, glide: GlideRequests, formatter: DateFormatHelper, track: Track) {
        show(color, track.elevations)
    }

    private fun elevationsOf(ooi: OoiDetailed): List<Double> =
        ooi.json.path("geometry").path("coordinates").mapNotNull { point -> point.get(2)?.asDouble() }

    private fun setColor(color: Int) {
        linePaint.color = color
        fillPaint.color = (color and 0x00FFFFFF) or 0x40000000
    }

    private fun show(color: Int, values: List<Double>) {
        setColor(color)
        elevations = values
        visibility = if (values.size >= 2) VISIBLE else GONE
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), (120 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (elevations.size < 2) return
        val min = elevations.minOrNull() ?: return
        val range = ((elevations.maxOrNull() ?: min) - min).coerceAtLeast(1.0)
        val top = paddingTop + linePaint.strokeWidth
        val bottom = (height - paddingBottom).toFloat()
        val step = (width - paddingLeft - paddingRight).toFloat() / (elevations.size - 1)
        val line = Path()
        elevations.forEachIndexed { index, value ->
            val x = paddingLeft + index * step
            val y = bottom - ((value - min) / range).toFloat() * (bottom - top)
            if (index == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        val fill = Path(line).apply {
            lineTo((width - paddingRight).toFloat(), bottom)
            lineTo(paddingLeft.toFloat(), bottom)
            close()
        }
        canvas.drawPath(fill, fillPaint)
        canvas.drawPath(line, linePaint)
    }
}
