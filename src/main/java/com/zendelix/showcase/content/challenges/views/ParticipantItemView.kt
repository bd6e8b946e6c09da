/*
 * Builds a leaderboard row in code: a vertical layout holding a gap mark above a horizontal row of
 * place, name and distance. bind fills the three texts from a ChallengeParticipant. setHighlighted
 * shows the gap mark and tints the background together, so a highlighted row always carries both.
 * The row starts unhighlighted.
 */
package com.zendelix.showcase.content.challenges.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.text.FormatOptions
import com.zendelix.showcase.content.verbose.VerboseActionListener

/**
 * A leaderboard row: the participant's place, name and the distance they completed. A
 * highlighted row follows skipped places and shows a gap mark above it.
 */
class ParticipantItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val gapView = TextView(context).apply { text = "…"; gravity = Gravity.CENTER }
    private val positionView = TextView(context).apply { typeface = Typeface.DEFAULT_BOLD }
    private val nameView = TextView(context)
    private val progressView = TextView(context)
    private var sectionListener: VerboseActionListener? = null

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val padding = DimensionUtils.dpToPx(context, 16f)
        val row = LinearLayout(context).apply {
            setPadding(padding, padding / 2, padding, padding / 2)
            // The place column has a fixed 40dp width so names line up across rows; the name takes
            // all remaining width (weight 1) and the distance keeps its own width at the end.
            addView(positionView, LayoutParams(DimensionUtils.dpToPx(context, 40f), LayoutParams.WRAP_CONTENT))
            addView(nameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(progressView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
        addView(gapView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Hides the gap mark and clears the background until a caller highlights the row.
        setHighlighted(false)
    }

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, participant: ChallengeParticipant) {
        // Position 3, for example, shows as "3.".
        positionView.text = "${participant.leaderboardPosition}."
        nameView.text = participant.meta?.author?.name
        // With no progress or no completed distance the text becomes null and the column shows
        // nothing.
        progressView.text = participant.progress?.distanceCompleted?.let { formatter.distance().meters(it).asText(FormatOptions.defaults()) }
    }

    fun setOnParticipantClickListener(listener: OnClickListener?) {
        setOnClickListener(listener)
        // setOnClickListener(null) does not clear clickability by itself, so it is reset here to
        // stop a cleared row from still taking taps.
        isClickable = listener != null
    }

    fun setHighlighted(highlighted: Boolean) {
        gapView.visibility = if (highlighted) VISIBLE else GONE
        // A colour of 0 is fully transparent, which removes the highlight tint.
        setBackgroundColor(if (highlighted) ContextCompat.getColor(context, R.color.participant_highlight) else 0)
    }

    fun setSectionListener(listener: VerboseActionListener?) {
        sectionListener = listener
    }
}
