/*
 * Draws a bar chart of sunshine hours, with one bar per forecast day or one bar per period of a
 * single day. Either setData overload stores its source, sets the mode flag, records the largest
 * hour value and then requests layout. onMeasure turns that maximum into an hour axis through
 * computeLineLayout, sizes the rows and columns, and fixes the graph's starting edge. draw then
 * paints hour labels, horizontal grid lines, column lines, time or weekday labels and a bar per
 * column through drawSunshineBar, using only fields that onMeasure has set. Right-to-left layouts
 * start the graph at the right and step the columns leftwards.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zendelix.formatter.FormatterFactory
import com.zendelix.formatter.TimeFormatter
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.util.ScreenInfo
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast

import java.util.TimeZone

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The view places no children; all content is painted in draw, which is why onLayout does nothing.
 */
class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val textPaint: Paint

    private val gridPaint: Paint

    private val sunshinePaint: Paint

    private var textBounds: Rect

    private var forecast: WeatherForecast? = null

    private var currentDay: Day? = null

    /**
     * True after setData(Day) and false after setData(WeatherForecast); measuring and drawing read
     * only the source this flag selects, and the other source keeps its last value.
     */
    private var currentDayMode: Boolean = false

    /**
     * Largest hoursOfSun in the current data; onMeasure raises it to at least 3, and
     * computeLineLayout may round it up to a whole number of grid steps.
     */
    private var maxHoursOfSun: Double = 0.0

    /**
     * Top of the hour axis, one hour above maxHoursOfSun, which leaves headroom above the tallest
     * bar.
     */
    private var axisMaxHours: Double = 0.0

    /**
     * Hours that one grid row stands for; bar heights are divided by it.
     */
    private var lineStep = 1

    /**
     * Number of grid rows that carry an hour value; their labels run from lineStep*lineCount down
     * to lineStep.
     */
    private var lineCount: Int = 0

    /**
     * One column's share of graphWidth; NaN until onMeasure runs.
     */
    private var columnWidth = Float.NaN

    private var rowHeight = Float.NaN

    private var sideMargin = Float.NaN

    private var labelOffset = Float.NaN

    private var topMargin = Float.NaN

    private var labelHeight = Float.NaN

    private var graphWidth = Float.NaN

    private var graphLeft = Float.NaN

    /**
     * When true, graphLeft sits at the right and every column x offset is multiplied by -1.
     */
    private var rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

    private val timeFormatter: TimeFormatter

    init {
        setBackgroundResource(R.color.oa_white)

        val metricsPix = DimensionUtils.dp(context, 13f)

        textPaint = Paint().apply {
            color = Color.GRAY
            textSize = metricsPix
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }

        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPx(context, 0.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
        }

        sunshinePaint = Paint().apply {
            color = ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.weather_sunshine_hours)
            isAntiAlias = true
            strokeWidth = DimensionUtils.dpToPx(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        // sideMargin is the gap at the graph's far end, where labelRight sits.
        sideMargin = DimensionUtils.dp(context, 35f)
        labelOffset = DimensionUtils.dp(context, 20f)
        topMargin = DimensionUtils.dp(context, 10f)

        textBounds = Rect()
        textPaint.getTextBounds("T", 0, "T".length, textBounds)
        // Height of a capital T at the 13dp text size, reserved once in the measured height for a
        // label row.
        labelHeight = (textBounds?.height()
            ?: (DimensionUtils.dpToPx(context, 6f) + DimensionUtils.dpToPx(context, 16f))).toFloat()

        rowHeight = DimensionUtils.dp(context, 25f)

        timeFormatter = FormatterFactory.create(context).timeFormatter()
    }

    /**
     * @param forecast the [WeatherForecast]
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast

        currentDayMode = false

        this.maxHoursOfSun = Double.MIN_VALUE
        for (day: Day in forecast.days) {
            maxHoursOfSun = max(day.forecast.main.hoursOfSun, maxHoursOfSun)
        }

        requestLayout()
    }

    /**
     * @param currentDay the [Day]
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay

        currentDayMode = true

        this.maxHoursOfSun = Double.MIN_VALUE
        for (period in currentDay.periods) {
            maxHoursOfSun = max(period.forecast.main.hoursOfSun, maxHoursOfSun)
        }

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // A floor of 3 hours stops small or all-zero data from producing an axis of fewer than
        // four rows.
        if (maxHoursOfSun < 3.0) {
            maxHoursOfSun = 3.0
        }

        axisMaxHours = maxHoursOfSun + 1

        // This must run before the height below, which depends on lineCount.
        computeLineLayout()
        // Top margin, one row for the unit label plus one row per grid line, then the label
        // height. Example: lineCount 4 gives 10dp + 5 × 25dp + labelHeight before the column label
        // is added.
        var myHeight = (topMargin + (lineCount + 1) * rowHeight + labelHeight).roundToInt()

        // The width comes from the screen, not the measure spec; subtracting the 35dp side margin
        // and the 38dp start offset leaves the span between graphLeft and labelRight.
        graphWidth = ScreenInfo.from(context).width() - sideMargin - DimensionUtils.dpToPx(context, 38f).toFloat()

        if (currentDayMode) {
            // With no data of the selected kind the method returns early and keeps the size that
            // super.onMeasure set.
            val periods = this.currentDay?.periods ?: return
            columnWidth = graphWidth / periods.size
            // The first label's text height adds room below the grid for the time or weekday row.
            if (periods.isNotEmpty()) {
                val label = periods[0].begin
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                myHeight += textBounds?.height() ?: 0
            }
        } else {
            val days = this.forecast?.days ?: return
            columnWidth = graphWidth / days.size
            if (days.isNotEmpty()) {
                val label = days[0].weekdayShort
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                myHeight += textBounds?.height() ?: 0
            }
        }

        // graphWidth uses the same 38dp offset that graphLeft and later drawing use.
        labelOffset = DimensionUtils.dpToPx(context, 38f).toFloat()
        // The 38dp offset is measured from the left edge, or from the right screen edge in RTL.
        graphLeft = if (rightToLeft) ScreenInfo.from(context)
            .width() - labelOffset else labelOffset

        // The width stays as super.onMeasure chose; only the height is replaced.
        setMeasuredDimension(measuredWidth, myHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Nothing to do (custom drawing)
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        // Compute positions, check for width of numbers

        val labelRight: Float = if (rightToLeft) sideMargin else ScreenInfo.from(context)
            .width() - sideMargin

        // Widest of all the axis labels; it is used only to shift the RTL labels.
        var maxValueWidth = 0
        for (index in 0..lineCount) {
            // Same label text as the drawing loop below: row 0 is the unit string, and row i shows
            // lineStep*(lineCount - i + 1).
            val value = if (index == 0) resources.getString(R.string.shortHour) else (lineStep * (lineCount - index + 1)).toString()
            textPaint.getTextBounds(value, 0, value.length, textBounds)
            if ((textBounds?.width() ?: 0) > maxValueWidth) {
                maxValueWidth = textBounds?.width() ?: 0
            }
        }

        // Hour labels and horizontal grid lines; the first row only shows the unit label
        var gridHeight = 0f
        // Runs one index past lineCount, and that extra row draws only the bottom grid line, the
        // zero baseline. Example: lineCount 6 with lineStep 2 labels rows 1 to 6 as 12, 10, 8, 6,
        // 4, 2, and row 7 is the baseline.
        for (index in 0..lineCount + 1) {
            if (index <= lineCount) {
                // Right edge of the right-aligned label, 6dp before graphLeft; in RTL it lies 6dp
                // past graphLeft and is pushed further out by maxValueWidth.
                var labelLeft = if (rightToLeft) ScreenInfo.from(context)
                    .width() - labelOffset + DimensionUtils.dpToPx(context, 6f) else labelOffset - DimensionUtils.dpToPx(context, 6f)
                var value = (lineStep * (lineCount - index + 1)).toString()
                if (index == 0) {
                    value = resources.getString(R.string.shortHour)
                    textPaint.isFakeBoldText = true
                } else {
                    textPaint.isFakeBoldText = false
                }
                if (rightToLeft) {
                    labelLeft += maxValueWidth
                }
                textPaint.textAlign = Paint.Align.RIGHT
                textPaint.getTextBounds(value, 0, value.length, textBounds)
                // Adding half the text height to the grid line's y centres the label vertically on
                // that line.
                val baselineY = topMargin + rowHeight * index + (textBounds?.height() ?: 0) / 2f
                canvas?.drawText(value, labelLeft, baselineY, textPaint)
                if (index == 0) {
                    continue
                }
            }
            canvas?.drawLine(
                    graphLeft,
                    rowHeight * index + topMargin,
                    labelRight,
                    topMargin + rowHeight * index,
                    gridPaint)
            // Ends as rowHeight*lineCount, so topMargin + gridHeight + rowHeight is the baseline y
            // used for the column lines and the bars.
            gridHeight = max(gridHeight, rowHeight * (index - 1))
        }
        // The date row sits below the baseline by the text height last measured plus 6dp.
        val dateBaseY = topMargin + gridHeight + (textBounds?.height() ?: 0)
            .toFloat() + DimensionUtils.dpToPx(context, 6f)
            .toFloat() + rowHeight

        textPaint.textAlign = Paint.Align.CENTER

        if (currentDayMode) {
            val periods = this.currentDay?.periods ?: return

            for ((index, period) in periods.withIndex()) {
                val dateLabel = timeFormatter.formatTime(period.begin, TimeZone.getDefault().id).format(1)

                val mult = if (rightToLeft) -1 else 1

                // Column start, stepping right from graphLeft, or left in RTL.
                val cX = graphLeft + (columnWidth * index * mult)

                canvas?.drawLine(cX, topMargin + rowHeight,
                        cX, topMargin + gridHeight + rowHeight,
                        gridPaint)

                // With more than four periods only every second start time is labelled.
                if (index % 2 == 0 || periods.size <= 4) {
                    canvas?.drawText(dateLabel, cX, dateBaseY, textPaint)
                }

                // The last column also gets its end time at the far edge, and midnight is shown as
                // 24:00 so that the axis does not read as wrapping back to its start.
                if (index == periods.size - 1) {
                    var dateEndLabel = timeFormatter.formatTime(period.end, TimeZone.getDefault().id).format(1)
                    if (dateEndLabel == "00:00") {
                        dateEndLabel = "24:00"
                    }
                    canvas?.drawText(dateEndLabel,
                            cX + (columnWidth * mult),
                            dateBaseY, textPaint)
                }

                drawSunshineBar(
                        period.forecast.main.hoursOfSun,
                        canvas,
                        index,
                        gridHeight)
            }
        } else {
            val days = this.forecast?.days ?: return

            textPaint.textAlign = Paint.Align.CENTER
            if (rightToLeft) {
                days.reversed()
            }

            for ((index, day) in days.withIndex()) {
                val dateLabel = day.weekdayShort

                val mult = if (rightToLeft) -1 else 1

                val cX = graphLeft + (columnWidth * index * mult)

                canvas?.drawLine(cX, topMargin + rowHeight,
                        cX, topMargin + gridHeight + rowHeight,
                        gridPaint)

                // Weekday labels are centred in their column, half a column from its start toward
                // the graph's far end.
                val dateLabelX = if (rightToLeft) {
                    cX - (columnWidth / 2)
                } else {
                    cX + (columnWidth / 2)
                }

                canvas?.drawText(dateLabel, dateLabelX, dateBaseY, textPaint)

                drawSunshineBar(
                        day.forecast.main.hoursOfSun,
                        canvas,
                        index,
                        gridHeight)

            }
        }

        // Closing vertical line at labelRight, the far edge, which none of the per-column lines
        // reach.
        canvas?.drawLine(labelRight,
                topMargin + rowHeight,
                labelRight,
                gridHeight + topMargin + rowHeight,
                gridPaint)

        // Restores the alignment set in init.
        textPaint.textAlign = Paint.Align.RIGHT
    }

    private fun drawSunshineBar(
        hoursOfSun: Double,
        canvas: Canvas?,
        index: Int,
        gridHeight: Float
    ) {
        // A third of the column, but never narrower than 8dp; the remaining width is split evenly
        // on both sides so the bar is centred.
        val barWidth = max(columnWidth * .33f, DimensionUtils.dp(context, 8f))
        val labelOffset = (columnWidth - barWidth) / 2
        val mult = (if (rightToLeft) -1 else 1).toFloat()
        val barX = graphLeft + (columnWidth * index * mult) + (labelOffset * mult)
        // The bottom edge sits one grid stroke above the baseline so that the bar leaves that line
        // visible.
        val baseBarY = topMargin + gridHeight + rowHeight - gridPaint.strokeWidth
        val topBarY = topMargin + gridHeight + rowHeight

        // Zero or negative values draw nothing.
        if (hoursOfSun > 0) {
            // Bar height in rows is hours divided by lineStep. Example: 5 hours with lineStep 2
            // rises 2.5 rows, halfway between the 4 and 6 lines.
            val barY = topBarY - ((hoursOfSun.toFloat() / lineStep) * rowHeight)
            if (rightToLeft) {
                // In RTL barX is the bar's right edge, so the rectangle extends leftwards from it.
                canvas?.drawRect(barX - barWidth, barY, barX, baseBarY, sunshinePaint)
            } else {
                canvas?.drawRect(barX, barY, barX + barWidth, baseBarY, sunshinePaint)
            }
        }
    }

    private fun computeLineLayout() {
        // Long axes are split into at most seven rows: lineStep is the hours per row, rounded up,
        // and lineCount is the number of rows needed to reach axisMaxHours.
        if (axisMaxHours > 7) {
            lineStep = ceil(axisMaxHours / 7.0).toInt()
            lineCount = ceil(axisMaxHours / lineStep).toInt()
            // maxHoursOfSun grows by the rounding slack. Example: a maximum of 10 gives
            // axisMaxHours 11, lineStep ceil(11/7) = 2 and lineCount ceil(11/2) = 6, so the top
            // label reads 12 and maxHoursOfSun becomes 11.
            maxHoursOfSun += lineStep * lineCount - axisMaxHours
        } else {
            // Short axes use a lineStep of 1, one line per hour. Example: 3 h gives
            // axisMaxHours 4 and four lines labelled 4 down to 1.
            lineStep = 1
            // toInt drops any fraction, so an axisMaxHours of 4.5 yields four lines.
            lineCount = min(axisMaxHours, 7.0).toInt()
        }
    }

}
