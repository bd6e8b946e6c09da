package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.Season
import java.text.DateFormatSymbols

/**
 * The twelve months as a strip, the months of the season coloured, each with its initial unless
 * the labels are hidden.
 */
class SeasonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val months = DateFormatSymbols.getInstance().shortMonths.take(12).map { name ->
        TextView(context).apply {
            text = name.take(1).uppercase()
            gravity = Gravity.CENTER
            contentDescription = name
            val padding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin) / 2
            setPadding(0, padding, 0, padding)
        }
    }

    init {
        orientation = HORIZONTAL
        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        setPaddingRelative(margin, 0, margin, 0)
        months.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 2 }) }
        setSeason(null)
    }

    fun setSeason(season: Season?) {
        val inSeason = season?.months ?: List(12) { false }
        months.forEachIndexed { i, view ->
            view.setBackgroundColor(ContextCompat.getColor(context, if (inSeason[i]) R.color.colorAccent else R.color.oa_gray_divider))
            view.setTextColor(ContextCompat.getColor(context, if (inSeason[i]) R.color.oa_white else R.color.oa_gray_4b))
            view.isSelected = inSeason[i]
        }
    }

    fun showLabels(show: Boolean) {
        months.forEach { it.text = if (show) it.contentDescription.take(1).toString().uppercase() else "" }
    }
}
