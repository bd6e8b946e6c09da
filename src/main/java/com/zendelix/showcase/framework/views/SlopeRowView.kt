/*
 * Fills an inflated row layout with a difficulty label, a colored percentage bar and a length
 * ratio text. setDifficulty picks the label string and the bar color from the DifficultyLabel, and
 * setLengthInfo makes the bar visible, sets its fill from length relative to maxLength and formats
 * both lengths into one string.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.format.DistanceFormatter
import com.zendelix.text.DistanceFormat
import com.zendelix.text.TextBuilder
import com.zendelix.sdk.objects.ooi.DifficultyLabel

class SlopeRowView(context: Context) : LinearLayout(context) {

    private lateinit var mLabelView: TextView
    private lateinit var mPercentageView: PercentageView
    private lateinit var mInfoView: TextView

    init {
        inflateViews(context)
    }

    private fun inflateViews(context: Context) {
        inflate(context, R.layout.view_slope_row, this)

        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    fun setDifficulty(difficulty: DifficultyLabel) {
        // Each known label sets the bar color as a side effect and yields its title; any other
        // value gives an empty label and leaves the bar color unchanged.
        val title = when (difficulty) {
            DifficultyLabel.EASY -> {
                val title = resources.getString(com.zendelix.navigation.R.string.difficulty_easy)
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)
                title
            }
            DifficultyLabel.MODERATE -> {
                val title = resources.getString(com.zendelix.navigation.R.string.difficulty_medium)
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)
                title
            }
            DifficultyLabel.DIFFICULT -> {
                val title = resources.getString(com.zendelix.navigation.R.string.difficulty_difficult)
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)
                title
            }
            DifficultyLabel.UNKNOWN -> {
                val title = resources.getString(com.zendelix.navigation.R.string.artificalSnow)
                mPercentageView.setColorOne(R.color.oa_gray_6f)
                title
            }
            else -> ""
        }
        mLabelView.text = title
    }

    fun setLengthInfo(length: Int, maxLength: Int, lengthFormatter: DistanceFormatter) {
        mPercentageView.visibility = View.VISIBLE
        // Double division then truncation: length 750 of maxLength 3000 gives 0.25 * 100 = 25, and
        // 333 of 1000 gives 33.3, truncated to 33. A maxLength of 0 yields Infinity, which toInt
        // turns into Int.MAX_VALUE, or NaN when length is also 0, which becomes 0.
        mPercentageView.setPercentage((length / maxLength.toDouble() * 100).toInt())
        // Only the first value is formatted as VALUE_ONLY; the maximum uses the formatter's
        // default output and fills the second slot of the rate string.
        mInfoView.text = TextBuilder.Factory.create(context, com.zendelix.navigation.R.string.rate_first_second)
            .withFirst(lengthFormatter.format(length.toDouble(), DistanceFormat.VALUE_ONLY))
            .withSecond(lengthFormatter.format(maxLength))
            .build()
    }
}
