/*
 * Binds a challenge snippet into a card with a title, one or two teaser lines, and a signup,
 * progress or completed button. populate writes the title (from the goal template or the plain
 * title), applies sponsor styling, builds the teaser from participant count and time left, then
 * picks exactly one button state from the participant's progress. Views that a layout may lack are
 * nullable, and the code branches on whether they exist. The signup click reads the listener
 * stored by setListener at click time.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.showcase.content.challenges.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.math.roundToInt

/** View to display a [ChallengeSnippet]. */
class ChallengeSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    /**
     * Read only when the signup button is clicked, so a listener set after populate still receives
     * the action.
     */
    private var listener: SnippetListener? = null

    private val challengeTitleView: TextView = contentView.findViewById<TextView>(R.id.snippet_title)
    private val teaserView: TextView = contentView.findViewById<TextView>(R.id.text_teaser_first)
    /**
     * Nullable because the layout may omit the second teaser; that absence selects the combined
     * single-teaser text below.
     */
    private val secondTeaserView: TextView? = contentView.findViewById<TextView>(R.id.text_teaser_second)
    private val progressButton: ProgressIndicatorButton = contentView.findViewById<ProgressIndicatorButton>(R.id.progress_indicator_button)
    private val signupButton: StandardButton? = contentView.findViewById<StandardButton>(R.id.signup_button)
    private val completedButton: StandardButton = contentView.findViewById<StandardButton>(R.id.completed_button)

    override fun handle(challengeSnippet: ChallengeSnippet) {
        populate(challengeSnippet)
    }

    private fun populate(snippet: ChallengeSnippet) {
        val formatter = ChallengeFormatter(mContext)

        // Title
        challengeTitleView.text = snippet.templateTitle?.let { template ->
            formatter.fillGoalTitle(template, snippet.goal)
        } ?: snippet.title

        // Sponsor
        snippet.sponsoredBy?.let {
            if (it.isNotEmpty()) {
                TextViewHelper.setStyledText(
                    mContext,
                    challengeTitleView,
                    mContext.getString(R.string.sponsored),
                    ContextCompat.getColor(mContext, R.color.oa_premium_gold),
                    ContextCompat.getColor(mContext, R.color.oa_gray_27)
                )
            }
        }

        // Teaser text
        val participants = if (snippet.participantsCount > 0) {
            // With 12 participants, the "{participantsCount}" placeholder becomes "12"; a count of
            // zero or less gives null, so no participant text is shown.
            val participantsTemplate = mContext.getString(R.string.challenges_participants)
            participantsTemplate.replace("{participantsCount}", snippet.participantsCount.toString())
        } else null
        val timeLeft = formatter.describeTimeLeft(snippet)
        // Single-teaser layout: both parts go into one combined template; otherwise whichever part
        // exists is used, participants first, and null clears the text.
        if (secondTeaserView == null) {
            // Single teaser: combine participants and time left where both are present
            if (participants != null && timeLeft != null) {
                val participantsAndDurationLeftTemplate = mContext.getString(R.string.challenges_participantsanddurationleft)
                teaserView.text = participantsAndDurationLeftTemplate
                    .replace("{participants}", participants)
                    .replace("{durationLeft}", timeLeft)
            } else {
                teaserView.text = participants ?: timeLeft
            }
        } else {
            // the second teaser shows the time left separately
            teaserView.text = participants
            // Either part may be null here, which clears the respective view on reuse.
            secondTeaserView.text = timeLeft
        }

        // Signup or progress
        val percentage = snippet.challengeParticipant?.progress?.percentageCompleted?.roundToInt()
        if (percentage != null) {
            if (percentage >= 100) {
                completedButton.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
            } else {
                progressButton.setPercentage(percentage)
                progressButton.visibility = View.VISIBLE
                // A challenge that has finished before reaching 100 percent keeps the progress bar
                // but uses the disabled colors.
                if (snippet.isFinished) {
                    progressButton.setColors(
                        R.color.progress_button_disabled_color_one,
                        R.color.progress_button_disabled_color_two
                    )
                } else {
                    progressButton.setColors(
                        R.color.progress_button_color_one,
                        R.color.progress_button_color_two
                    )
                }
                completedButton.visibility = View.GONE
            }
            signupButton?.visibility = View.GONE
        } else if (snippet.challengeParticipant != null || snippet.isFinished) {
            signupButton?.visibility = View.GONE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        } else {
            // Signup is offered only to non-participants of a challenge that is still running.
            signupButton?.visibility = View.VISIBLE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        }

        // The listener is set again on every populate, so a reused view reports the id of the
        // snippet it currently shows.
        signupButton?.setOnClickListener { view ->
            listener?.also { listener ->
                listener.onAction(snippet.id, SnippetListFragment.Action.CHALLENGE_SIGNUP)
            }
        }
    }

    override fun setListener(listener: SnippetListener?) {
        this.listener = listener
    }
}
