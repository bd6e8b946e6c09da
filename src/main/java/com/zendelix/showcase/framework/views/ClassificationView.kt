package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils

/**
 * A rating of 1 to 6 shown as its label and six dots, as many of them filled as the rating.
 */
class ClassificationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val label = TextView(context).apply { textSize = 16f }
    private val dots = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private var classification = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(dots, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val size = DimensionUtils.dpToPx(context, 10f)
        repeat(MAX) {
            dots.addView(View(context), LayoutParams(size, size).apply { marginStart = size / 2 })
        }
        setClassification(0)
    }

    fun setClassification(classification: Int) {
        this.classification = classification.coerceIn(0, MAX)
        val filled = ContextCompat.getColor(context, R.color.colorAccent)
        val empty = ContextCompat.getColor(context, R.color.oa_gray_divider)
        for (i in 0 until MAX) {
            dots.getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i < this@ClassificationView.classification) filled else empty)
            }
        }
        updateDescription()
    }

    fun setTextLabel(text: String?) {
        label.text = text
        updateDescription()
    }

    private fun updateDescription() {
        dots.contentDescription = "${label.text}: $classification/$MAX"
    }

    private companion object {
        const val MAX = 6
    }
}
