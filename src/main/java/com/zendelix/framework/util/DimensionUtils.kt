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
}
