/*
 * Wraps the visible children into rows no wider than the content width and keeps only the first
 * maxLines rows. onMeasure measures every child at most that width, then builds the rows to add up
 * their heights and row gaps and to take the widest row. onLayout builds the rows again from the
 * final bounds and shifts each row by the horizontal gravity. Every setter stores its value and
 * calls requestLayout so both passes run again.
 */
package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lays its children out in rows, left to right, starting a new row where one is full; each row is
 * placed by the gravity (start, center or end).
 */
class TagCloudView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private var rowPadding = 0
    private var columnPadding = 0
    private var maxLines = Int.MAX_VALUE
    var gravity: Int = Gravity.START
        set(value) {
            field = value
            requestLayout()
        }

    fun setRowPadding(padding: Float) = setRowPadding(padding.roundToInt())

    fun setRowPadding(padding: Int) {
        rowPadding = padding
        requestLayout()
    }

    /** Shows at most this many rows; the children of later rows are not shown. */
    fun setMaxLines(lines: Int) {
        maxLines = lines
        requestLayout()
    }

    fun setColumnPadding(padding: Float) = setColumnPadding(padding.roundToInt())

    fun setColumnPadding(padding: Int) {
        columnPadding = padding
        requestLayout()
    }

    /** The children in rows, each row with its width. */
    private fun rows(maxWidth: Int): List<Pair<List<android.view.View>, Int>> {
        val rows = mutableListOf<Pair<List<android.view.View>, Int>>()
        var row = mutableListOf<android.view.View>()
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // The first child of a row needs no column gap. For a row 100 wide with gap 8, a child
            // 40 wide needs 148.
            val needed = if (row.isEmpty()) child.measuredWidth else width + columnPadding + child.measuredWidth
            // A child wider than maxWidth still starts or fills an empty row, so one row may be
            // wider than the limit.
            if (row.isNotEmpty() && needed > maxWidth) {
                rows.add(row to width)
                row = mutableListOf(child)
                width = child.measuredWidth
            } else {
                row.add(child)
                width = needed
            }
        }
        // The last row is added only here; with no visible children there are no rows.
        if (row.isNotEmpty()) rows.add(row to width)
        // Cutting the rows here means both measure and layout leave out the children of later
        // rows.
        return rows.take(maxLines)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit, Int.MAX_VALUE lets all children fit on one row.
        val available = MeasureSpec.getSize(widthMeasureSpec).takeIf { MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED } ?: Int.MAX_VALUE
        val inner = available - paddingLeft - paddingRight
        for (i in 0 until childCount) {
            // max keeps the spec from going negative when the padding is wider than the space.
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(max(inner, 0), MeasureSpec.AT_MOST), heightMeasureSpec)
        }
        val rows = rows(inner)
        // Gaps come only between rows: rows 30 and 40 high with rowPadding 8 give 78, and no rows
        // give 0.
        val height = rows.sumOf { (views, _) -> views.maxOf { it.measuredHeight } } + rowPadding * max(rows.size - 1, 0)
        val width = rows.maxOfOrNull { it.second } ?: 0
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The rows are built again from the width actually given, so they fit the final bounds.
        val inner = r - l - paddingLeft - paddingRight
        var top = paddingTop
        // Children beyond the last shown row get no room.
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, 0, 0)
        for ((views, width) in rows(inner)) {
            // Only the horizontal bits count: START masks to LEFT and takes the else branch, and
            // END masks to RIGHT. With inner 300 and a row 200 wide, center shifts the row by 50.
            var left = paddingLeft + when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> (inner - width) / 2
                Gravity.END, Gravity.RIGHT -> inner - width
                else -> 0
            }
            val rowHeight = views.maxOf { it.measuredHeight }
            for (view in views) {
                view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
                left += view.measuredWidth + columnPadding
            }
            top += rowHeight + rowPadding
        }
    }
}
