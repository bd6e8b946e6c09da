/*
 * Builds a small rounded, elevated card in code whose single RelativeLayout child holds a
 * horizontally centered text view with a borderless button centered below it. Callers fill the
 * exposed text and action views directly, and isBlank and clear read and reset both texts
 * together.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.skyline.R

/**
 * Small card view with an optional (centered) text view and button
 */
class ActionCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    val text: TextView
    val action: Button

    init {
        cardElevation = DimensionUtils.dp(context, 4f)
        radius = DimensionUtils.dp(context, 6f)

        val outerLayout = RelativeLayout(context).apply {
            val padding = DimensionUtils.dpToPx(context, 16f)
            setPadding(padding, padding, padding, padding)
        }

        // The generated id must be set before the button's layout params are built, because the
        // BELOW rule on the button refers to text.id; without an id the button would not be placed
        // under the text.
        text = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            id = View.generateViewId()
        }
        outerLayout.addView(
            text,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        )

        action = MaterialButton(context, null, R.attr.borderlessButtonStyle)
        outerLayout.addView(
            action,
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, text.id)
            }
        )

        addView(outerLayout)
    }

    /**
     * True only when both the text and the button label are null or empty, which is exactly the
     * state clear() leaves behind; the views themselves stay attached either way.
     */
    val isBlank: Boolean
        get() = text.text.isNullOrEmpty() && action.text.isNullOrEmpty()

    fun clear() {
        text.text = null
        action.text = null
    }
}
