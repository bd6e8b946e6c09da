package com.zendelix.showcase.framework

import android.graphics.Color
import androidx.annotation.ColorInt

object ColorUtils {

    /** The colour with its alpha replaced by [alpha] (0-255). */
    @JvmStatic
    @ColorInt
    fun withAlpha(alpha: Int, @ColorInt color: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** A colour written "#RRGGBB", "#AARRGGBB" or without "#"; transparent when there is none or it is unreadable. */
    @JvmStatic
    @ColorInt
    fun parseColor(color: String?): Int {
        if (color.isNullOrBlank()) return Color.TRANSPARENT
        return try {
            Color.parseColor(if (color.startsWith("#")) color else "#$color")
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }

    /** A colour written "#RRGGBB" or "#AARRGGBB"; [default] when it is empty or unreadable. */
    @JvmStatic
    @ColorInt
    fun parseOrDefault(color: String, @ColorInt default: Int): Int = if (color.isEmpty()) default else try {
        Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        default
    }
}
