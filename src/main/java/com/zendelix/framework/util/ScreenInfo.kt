package com.zendelix.framework.util

import android.content.Context

/**
 * The size of the screen the context shows on, in pixels.
 */
class ScreenInfo private constructor(private val context: Context) {

    fun width(): Int = context.resources.displayMetrics.widthPixels

    companion object {
        @JvmStatic
        fun from(context: Context): ScreenInfo = ScreenInfo(context)
    }
}
