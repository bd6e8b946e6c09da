package com.zendelix.showcase.framework

import android.graphics.Color
import androidx.annotation.ColorInt

object ColorUtils {

    /** A colour written "#RRGGBB" or "#AARRGGBB"; [default] when it is empty or unreadable. */
    @JvmStatic
    @ColorInt
    fun parseOrDefault(color: String, @ColorInt default: Int): Int = if (color.isEmpty()) default else try {
        Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        default
    }
}
