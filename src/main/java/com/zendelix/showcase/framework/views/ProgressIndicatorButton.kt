/*
 * A card that shows a progress value twice, as a PercentageView graphic and as text from the app's
 * percent formatter. setPercentage updates both together.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper

class ProgressIndicatorButton(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    private val percentageView: PercentageView
    private val percentageText: TextView

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.view_progress_button, this, true)

        percentageView = root.findViewById(R.id.percentage_view)
        // These defaults are color resource ids, and setColors replaces them with whatever values
        // the caller passes.
        percentageView.apply {
            colorOne = R.color.progress_button_color_one
            colorTwo = R.color.progress_button_color_two
        }

        percentageText = root.findViewById(R.id.percentage)
    }

    /**
     * The same integer drives both the graphic and the text, so after this call they show the same
     * value.
     */
    fun setPercentage(percentage: Int) {
        percentageView.percentage = percentage

        percentageText.text = DateFormatHelper.getFormatter(context)
            .percentFormat()
            .format(percentage)
            .build()
    }

    fun setColors(colorOne: Int, colorTwo: Int) {
        percentageView.apply {
            this.colorOne = colorOne
            this.colorTwo = colorTwo
        }
    }
}
