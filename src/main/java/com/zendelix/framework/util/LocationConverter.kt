// Conversions around positions on the screen; for now the screen's size in pixels.
package com.zendelix.framework.util

import android.content.Context

object LocationConverter {

    /** A display's size in pixels. */
    data class ScreenMetrics(val width: Int, val height: Int)

    object ScreenMetricsProvider {

        /** The pixel size of the display that [context] shows on. */
        @JvmStatic
        fun getScreenMetrics(context: Context): ScreenMetrics {
            val metrics = context.resources.displayMetrics
            return ScreenMetrics(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
