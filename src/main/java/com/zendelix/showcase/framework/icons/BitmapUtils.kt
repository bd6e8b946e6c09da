package com.zendelix.showcase.framework.icons

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.annotation.ColorInt
import androidx.core.view.children

object BitmapUtils {

    private const val PROBE_TEXT_SIZE = 100f

    /**
     * Gives the view the theme's ripple of a tapped item as its background.
     */
    @JvmStatic
    fun applySelectableBackground(view: View) {
        val value = android.util.TypedValue()
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        view.setBackgroundResource(value.resourceId)
    }

    /**
     * Sets the paint's text size so that the text's larger side, width or height, is [size] pixels.
     */
    @JvmStatic
    fun fitTextSize(paint: Paint, text: String, size: Float) {
        paint.textSize = PROBE_TEXT_SIZE
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val largest = maxOf(bounds.width(), bounds.height())
        if (largest > 0) {
            paint.textSize = PROBE_TEXT_SIZE * size / largest
        }
    }

    /**
     * A copy of the bitmap with every pixel in [color], its alpha kept.
     */
    @JvmStatic
    fun tint(bitmap: Bitmap, @ColorInt color: Int): Bitmap {
        val tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
        Canvas(tinted).drawBitmap(bitmap, 0f, 0f, paint)
        return tinted
    }

    /** A copy of the bitmap mirrored left to right. */
    @JvmStatic
    fun flip(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, android.graphics.Matrix().apply { preScale(-1f, 1f) }, true)

    @JvmStatic
    fun resize(bitmap: Bitmap, width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)

    /**
     * The group's direct children.
     */
    @JvmStatic
    fun getChildViews(group: ViewGroup): List<View> = group.children.toList()

    /**
     * Clips the view to a rectangle with rounded corners (4 dp).
     */
    @JvmStatic
    fun roundCorners(view: View) {
        val radius = 4 * view.resources.displayMetrics.density
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        view.clipToOutline = true
    }

    /**
     * The number of the menu's visible items.
     */
    @JvmStatic
    fun measureMenu(menu: Menu): Int = (0 until menu.size()).count { menu.getItem(it).isVisible }
}
