// Converts dp values to pixels with the display's density.
package com.zendelix.framework.util

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

object DimensionUtils {

    /** [dp] in pixels, unrounded. */
    @JvmStatic
    fun dp(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** [dp] in whole pixels, rounded. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dp(context, dp).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    /** The height of an action bar in pixels. */
    @JvmStatic
    fun getToolbarHeight(context: Context): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }

    /** The height of the system's navigation bar at the bottom of the screen, in pixels. */
    @JvmStatic
    fun bottomInset(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
