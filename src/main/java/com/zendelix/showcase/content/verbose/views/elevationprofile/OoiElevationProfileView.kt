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
import android.view.ViewGroup
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * The elevation profile of a tour: the heights of its points along its length, with its length
 * and its lowest and highest point. A tap expands or collapses it.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
    com.zendelix.showcase.announcements.cards.RouteCourseCard {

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
        drawTemplate(canvas)
        drawProfile(canvas, heights, lineColor)
    }

    /** The heights (distance to altitude) as a line in the colour, below the label; false when too few. */
    private fun drawProfile(canvas: Canvas, heights: List<Pair<Double, Double>>, color: Int): Boolean {
        if (heights.size < 2) return false
        val top = paint.textSize * 2
        val maxDistance = heights.last().first.takeIf { it > 0 } ?: return false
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
        paint.color = color
        canvas.drawPath(path, paint)
        return true
    }

    /* The recorder's use: the recorded track over its template, the progress along it, and cards
     * (such as the recording's figures) shown as pages above the profile, one at a time. */

    private var withSeconds = false
    private var template: GeoJsonFeatureCollection? = null
    private var templateHeights: List<Pair<Double, Double>> = emptyList()
    private var progress: Double? = null
    private val cards = mutableListOf<View>()
    private var pageIndex = 0
    private var pageVisible = true

    /** Durations are shown with their seconds. */
    fun setTimeFormatWithSecondsEnabled(enabled: Boolean) {
        withSeconds = enabled
    }

    /** Shows the track's altitudes, with its length and recording time. */
    fun update(oax: OAX, glide: GlideRequests, formatter: DateFormatHelper, track: Track) {
        bindTrack(lineColor, glide, formatter, track)
        val metrics = track.metrics
        label = listOfNotNull(
            metrics?.length?.let { formatter.distance().format(it.toDouble()) },
            metrics?.duration?.minimal?.let { formatter.duration().format(it * 60).asText(withSeconds) },
        ).joinToString(" · ")
        contentDescription = label
        invalidate()
    }

    /** The route followed, drawn behind the track; null for none. */
    fun setTemplate(template: GeoJsonFeatureCollection?) {
        this.template = template
        val points = template?.joinedCoordinates().orEmpty()
        var distance = 0.0
        templateHeights = points.mapIndexedNotNull { index, point ->
            if (index > 0) distance += points[index - 1].distanceTo(point)
            if (point.hasAltitude()) distance to point.altitude else null
        }
        progress = null
        invalidate()
    }

    fun getTemplate(): GeoJsonFeatureCollection? = template

    /** Marks how far along the route the position is. */
    override fun updateRoute(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, routeCourse: RouteCourse) {
        val length = templateHeights.lastOrNull()?.first ?: return
        progress = ((length - routeCourse.remainingDistance) / length).coerceIn(0.0, 1.0)
        invalidate()
    }

    /** Puts the card among the pages at the index; false where the profile is not in a layout. */
    fun addCard(index: Int, card: View): Boolean {
        if (card in cards) return true
        val parent = parent as? ViewGroup ?: return false
        (card.parent as? ViewGroup)?.removeView(card)
        cards.add(index.coerceIn(0, cards.size), card)
        parent.addView(card, parent.indexOfChild(this))
        showPages()
        return true
    }

    /** Whether the card is the page shown now. */
    fun isCardVisible(card: View): Boolean = pageVisible && cards.getOrNull(pageIndex) === card

    fun isPageVisible(): Boolean = pageVisible

    fun getCurrentPageIndex(): Int = pageIndex

    fun setPageIndex(index: Int) {
        pageIndex = index.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        showPages()
    }

    fun hidePage(animated: Boolean) {
        pageVisible = false
        showPages()
    }

    /** Shows the page at the index, or the current one for null. */
    fun showPage(index: Int?, animated: Boolean) {
        pageVisible = true
        index?.let { pageIndex = it.coerceIn(0, (cards.size - 1).coerceAtLeast(0)) }
        showPages()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView === this) showPages()
    }

    private fun showPages() {
        cards.forEachIndexed { i, card -> card.visibility = if (visibility == VISIBLE && pageVisible && i == pageIndex) VISIBLE else GONE }
    }

    /** The template's profile in grey and the progress along it, under the track's. */
    private fun drawTemplate(canvas: Canvas) {
        if (!drawProfile(canvas, templateHeights, Color.LTGRAY)) return
        val top = paint.textSize * 2
        progress?.let {
            val x = (it * width).toFloat()
            paint.color = lineColor
            canvas.drawLine(x, top, x, height.toFloat(), paint)
        }
    }
}
