/*
 * Binds a challenge snippet into a card showing a round badge logo, a title and one description
 * line. populate loads the logo from the first image of the first profile badge, fills the title
 * from the goal template or the plain title, styles it for sponsored challenges, then writes the
 * teaser text. bindCategory writes a category title into the same description view only for types
 * other than challenge. For challenges, the teaser from populate is therefore the only text that
 * view receives here.
 */
package com.zendelix.showcase.content.snippet.views

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.zendelix.alpenverein.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.challenges.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetListener
import com.zendelix.showcase.framework.TextViewHelper

/** View to display a [ChallengeSnippet] with its badge. */
class ChallengeBadgeSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    private var listener: SnippetListener? = null

    private val logoView: ImageView = contentView.findViewById<ImageView>(R.id.logo_image)
    private val descriptionView: TextView = contentView.findViewById<TextView>(R.id.description)

    override fun bindCategory(ooiSnippet: OoiSnippet) {
        super.bindCategory(ooiSnippet)
        if (ooiSnippet.type != OoiType.CHALLENGE) {
            descriptionView.text = ooiSnippet.category?.title ?: ""
        }
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        populate(challengeSnippet)
    }

    private fun populate(snippet: ChallengeSnippet) {
        val formatter = ChallengeFormatter(mContext)

        // Logo
        val imageId = snippet.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
        // Any missing badge, image list or image along this chain gives null and selects the
        // default-badge branch.
        if (imageId != null) {
            OAGlide.with(mContext)
                .load(OAImage.builder(imageId).build())
                .placeholder(R.drawable.ic_badge_default)
                .error(R.drawable.ic_badge_default)
                .circleCrop()
                .priority(Priority.LOW)
                .into(logoView)
        } else {
            // Clearing cancels any pending load into this reused view, so an earlier request
            // cannot overwrite the default badge later.
            Glide.with(mContext).clear(logoView)
            logoView.setImageDrawable(null)
            logoView.setBackgroundResource(R.drawable.ic_badge_default)
        }

        // Title
        titleView.text = snippet.templateTitle?.let { template ->
            formatter.fillGoalTitle(template, snippet.goal)
        } ?: snippet.title

        // Sponsor
        snippet.sponsoredBy?.let {
            // This runs after the title is set, so the styled sponsored text is the last write to
            // titleView; an empty sponsor string is skipped just like null.
            if (it.isNotEmpty()) {
                TextViewHelper.setStyledText(
                    mContext,
                    titleView,
                    mContext.getString(R.string.sponsored),
                    ContextCompat.getColor(mContext, R.color.oa_premium_gold),
                    ContextCompat.getColor(mContext, R.color.oa_gray_27)
                )
            }
        }

        // Teaser text
        descriptionView.text = snippet.teaserText ?: ""
    }

    override fun setListener(listener: SnippetListener?) {
        this.listener = listener
    }
}
