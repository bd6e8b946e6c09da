/*
 * Draws a pill-shaped label: the text sits in padding inside a rounded GradientDrawable with a
 * thin outline. The setters only swap the text, the text colour and the drawable's outline or
 * fill. They all rely on the background still being the GradientDrawable that init created.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils

/**
 * A property of a content as a rounded label, such as "Family-friendly".
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /**
     * The defaults are grey text, 10dp by 4dp padding, a 12dp corner radius and a 1dp divider-grey
     * outline.
     */
    init {
        val horizontal = DimensionUtils.dpToPx(context, 10f)
        val vertical = DimensionUtils.dpToPx(context, 4f)
        setPadding(horizontal, vertical, horizontal, vertical)
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.oa_gray_4b))
        background = GradientDrawable().apply {
            cornerRadius = DimensionUtils.dp(context, 12f)
            setStroke(DimensionUtils.dpToPx(context, 1f), ContextCompat.getColor(context, R.color.oa_gray_divider))
        }
    }

    /**
     * Resolves the resource and goes through the String overload, so the text is set in one place.
     */
    fun setProperty(@StringRes textRes: Int) = setProperty(context.getString(textRes))

    fun setProperty(text: String?) {
        this.text = text
    }

    /** A label in the colour: its text and outline. */
    fun setLabel(@StringRes textRes: Int, @ColorInt color: Int) {
        // The outline is reset at the same 1dp width. The cast throws if the background has been
        // replaced by another drawable type. A fill set earlier by setColoredLabel stays.
        setProperty(textRes)
        setTextColor(color)
        (background as GradientDrawable).setStroke(DimensionUtils.dpToPx(context, 1f), color)
    }

    /** A label in the text colour on a filled background. */
    fun setColoredLabel(@StringRes textRes: Int, @ColorInt backgroundColor: Int, @ColorInt textColor: Int) {
        setProperty(textRes)
        setTextColor(textColor)
        (background as GradientDrawable).apply {
            // The fill and the outline get the same colour, so the border merges into the fill.
            setColor(backgroundColor)
            setStroke(DimensionUtils.dpToPx(context, 1f), backgroundColor)
        }
    }
}
