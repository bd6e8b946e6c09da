package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The card-like switch between a module's list and map.
 */
class CardTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** Shows the switch while [showList]; mode 2 fades it, 0 sets it at once. */
    fun setMode(mode: Int, showList: Boolean) {
        val alpha = if (showList) 1f else 0f
        animate().cancel()
        if (showList) visibility = VISIBLE
        if (mode == 2) {
            animate().alpha(alpha).withEndAction { if (!showList) visibility = GONE }.start()
        } else {
            this.alpha = alpha
            if (!showList) visibility = GONE
        }
    }
}
