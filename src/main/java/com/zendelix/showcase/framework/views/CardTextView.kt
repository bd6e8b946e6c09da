package com.zendelix.showcase.framework.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.animation.doOnEnd

/**
 * The card-like switch between a module's list and map.
 */
class CardTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private var fade: Animator? = null

    /**
     * Shows the switch while [showList]; mode 2 fades it, 0 sets it at once. Only the fade is
     * cancelled, so a move of the switch that its module started goes on.
     */
    fun setMode(mode: Int, showList: Boolean) {
        val alpha = if (showList) 1f else 0f
        fade?.cancel()
        if (showList) visibility = VISIBLE
        if (mode == 2) {
            fade = ObjectAnimator.ofFloat(this, ALPHA, alpha).apply {
                doOnEnd { if (this@CardTextView.alpha == 0f) visibility = GONE }
                start()
            }
        } else {
            this.alpha = alpha
            if (!showList) visibility = GONE
        }
    }
}
