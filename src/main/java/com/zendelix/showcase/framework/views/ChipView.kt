package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DimensionUtils

/**
 * A small rounded label: an icon and a text on a coloured background.
 */
class ChipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val chipBackground = GradientDrawable().apply { cornerRadius = DimensionUtils.dp(context, 16f) }
    private val textView = TextView(context).apply { setTextColor(Color.WHITE) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DimensionUtils.dpToPx(context, 8f)
        setPadding(padding, padding / 2, padding, padding / 2)
        background = chipBackground
        addView(textView)
    }

    fun setColor(color: Int) {
        chipBackground.setColor(color)
    }

    fun setText(text: String?) {
        textView.text = text
    }

    fun setTextColorRes(@ColorRes colorRes: Int) {
        textView.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    /** Shows the icon before the text, [size] pixels wide and high. */
    fun setIcon(icon: Drawable, size: Int) {
        icon.setBounds(0, 0, size, size)
        textView.compoundDrawablePadding = DimensionUtils.dpToPx(context, 4f)
        textView.setCompoundDrawablesRelative(icon, null, null, null)
    }
}
