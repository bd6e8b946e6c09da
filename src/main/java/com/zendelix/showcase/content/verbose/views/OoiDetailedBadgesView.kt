/*
 * Shows a detail-page module of badge rows for organizations, and progress or goal icons for
 * challenges; for other object types it stays hidden. bind clears earlier rows and hides the view,
 * then passes this view as an OoiDetailedAction to detailed.apply. The per-type handle overrides
 * are where content gets added. Only the organization and challenge handlers add rows and switch
 * the view to VISIBLE. Every row goes into badgeContainer, mostly followed by a divider. Taps are
 * passed as VerboseAction values to the listener given through setListener, and are dropped while
 * no listener is set.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.challenges.ChallengeFormatter
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView

import kotlin.math.roundToInt

class OoiDetailedBadgesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), OoiDetailedAction, DetailsModule {

    /**
     * Stays null until setListener is called; both click paths use a safe call, so taps before
     * then do nothing.
     */
    private var listener: VerboseActionListener? = null

    /**
     * Computed once, then used as both the width and the height of every badge icon, giving a 48dp
     * square.
     */
    private val badgeIconSize = DimensionUtils.dpToPx(context, 48.0f)
    /**
     * Assigned by inflateViews from init, so it is ready before bind or any handler can run.
     */
    private lateinit var badgeContainer: LinearLayout

    init {
        inflateViews(context)
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    /**
     * Rows accumulate in badgeContainer, so they must be removed on every bind. The container
     * click listener is cleared so that a challenge bound earlier cannot keep opening related
     * tracks. Hiding the view first means it becomes visible only if a handler actually adds
     * something.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        badgeContainer.removeAllViews()
        badgeContainer.setOnClickListener(null)
        visibility = View.GONE
        detailed.apply(this)
    }

    private fun inflateViews(context: Context) {
        // The layout is inflated into this view; the cast below throws if badges_view_container is
        // not a LinearLayout.
        inflate(context, R.layout.ooi_details_module_badges_view, this)
        badgeContainer = findViewById<View>(R.id.badges_view_container) as LinearLayout
        visibility = View.GONE
    }

    /**
     * Adds up to two badge rows. An organization with both labels gets the explorers-choice row
     * first, with an info icon that opens its knowledge page, then the award row, which has no
     * action and so no info icon.
     */
    override fun handle(organization: Organization) {
        if (organization.hasLabel(Label.BADGE_EXPLORERS_CHOICE)) {
            val title = resources.getString(NavigationR.string.group_bagde_explorersChoice)
            addBadge(title, R.drawable.ic_badge_explorers_choice, VerboseAction.SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE)
            visibility = View.VISIBLE
        }
        if (organization.hasLabel(Label.BADGE_ZENDELIX_AWARD)) {
            val title = resources.getString(NavigationR.string.group_bagde_zendelixAward)
            addBadge(title, R.drawable.ic_badge_oa_award, null)
            visibility = View.VISIBLE
        }
    }

    /**
     * A challenge with a participant gets the progress block, which also needs the participant to
     * be valid. Otherwise it gets goal icons. A participant that is present but invalid therefore
     * shows nothing, and no goal icons either.
     */
    override fun handle(challenge: Challenge) {
        if (challenge.challengeParticipant != null) {
            addChallengeBadge(challenge)
        } else {
            addChallengeGoalIcons(challenge)
        }
    }

    /**
     * Builds one horizontal row: a 48dp icon, a 20sp title with 20dp left padding, and an optional
     * info icon. The row is then appended to badgeContainer with a divider after it.
     */
    private fun addBadge(title: String, drawableResource: Int, action: VerboseAction? = null) {
        // A blank title or a zero resource id adds no row at all.
        if (title.isBlank() || drawableResource == 0) {
            return
        }

        val badge = LinearLayout(context)
        badge.orientation = HORIZONTAL
        badge.setVerticalGravity(Gravity.CENTER_VERTICAL)
        val paddingLeft = DimensionUtils.dpToPx(context, 16.0f)
        val paddingTopBottom = DimensionUtils.dpToPx(context, 6.0f)
        badge.setPadding(paddingLeft, paddingTopBottom, paddingLeft, paddingTopBottom)

        val icon = ImageView(context)
        icon.setImageResource(drawableResource)
        badge.addView(icon, badgeIconSize, badgeIconSize)

        val textView = TextView(context)
        textView.text = title
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        textView.setPadding(DimensionUtils.dpToPx(textView.context, 20.0f), 0, 0, 0)
        badge.addView(textView)

        // The info icon gets MATCH_PARENT width with weight 1, so it fills the space left after
        // the title; FIT_END then draws its image at the far right end.
        if (action != null) {
            val infoIcon = ImageView(context)
            infoIcon.setImageResource(R.drawable.ic_info_blue_gray_24dp)
            infoIcon.setOnClickListener { onBadgeInfoClicked(action) }
            infoIcon.scaleType = ImageView.ScaleType.FIT_END
            badge.addView(infoIcon)
            val iconLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            iconLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            iconLayoutParams.weight = 1f
            infoIcon.layoutParams = iconLayoutParams
        }

        badgeContainer.addView(badge, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Each badge is followed by a divider line inflated straight into the container.
        inflate(context, R.layout.view_divider_line, badgeContainer)
    }

    private fun onBadgeInfoClicked(action: VerboseAction) {
        listener?.onAction(action)
    }

    /**
     * Appends, in order: quick facts, a divider, a gray panel with a progress bar and an optional
     * leaderboard message, and a divider line. It then makes the whole badgeContainer clickable to
     * open related tracks.
     */
    private fun addChallengeBadge(challenge: Challenge) {
        if (!(challenge.challengeParticipant?.isValid == true)) {
            return
        }
        visibility = View.VISIBLE

        // Both values are 16dp; the top margins below use paddingSide / 4, which is 4dp.
        val paddingLeft = DimensionUtils.dpToPx(context, 16.0f)
        val paddingSide = DimensionUtils.dpToPx(context, 16.0f)

        addChallengeQuickFacts(challenge)

        badgeContainer.addView(DividerView(context, false, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val relatedTracksView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_f3))
            setPadding(0, paddingSide, 0, paddingSide)
        }

        val percentageView = PercentageView(context).apply {
            // Missing progress counts as 0.0. roundToInt rounds to the nearest integer, so 42.6
            // becomes 43.
            setPercentage((challenge.challengeParticipant?.progress?.percentageCompleted ?: 0.0).roundToInt())
            // A finished challenge draws its bar in the disabled color pair.
            setColorOne(if (challenge.isFinished) R.color.progress_button_disabled_color_one else R.color.progress_button_color_one)
            setColorTwo(if (challenge.isFinished) R.color.progress_button_disabled_color_two else R.color.progress_button_color_two)
            visibility = View.VISIBLE
        }
        // The bar is 5dp tall and full width, minus a 16dp margin on each side, with a 4dp gap
        // above it.
        val percentageViewHeightInPx = DimensionUtils.dpToPx(percentageView.context, 5.0f)
        val percentageViewLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, percentageViewHeightInPx).apply {
            topMargin = paddingSide / 4
            leftMargin = paddingLeft
            rightMargin = paddingLeft
        }
        relatedTracksView.addView(percentageView, percentageViewLayoutParams)

        // Construct and add the leader board message
        challenge.challengeParticipant?.progress?.leaderboardMessage?.let {
            val textView: TextView = TextView(context).apply {
                text = it
                textSize = 16f
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // The same margins as the bar keep the message aligned under it. If there is no
            // leaderboard message, this block is skipped.
            val textViewLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = paddingSide / 4
                leftMargin = paddingLeft
                rightMargin = paddingLeft
            }
            relatedTracksView.addView(textView, textViewLayoutParams)
        }

        val relateTracksViewLayoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        badgeContainer.addView(relatedTracksView, relateTracksViewLayoutParams)
        inflate(context, R.layout.view_divider_line, badgeContainer)
        badgeContainer.setOnClickListener { onRelatedTracksClicked() }
    }

    /**
     * The first matching branch wins. If collectingPois is non-null, activities are never checked,
     * even when no POI yields an icon URL; in that case addIconRow gets an empty list and adds
     * nothing.
     */
    private fun addChallengeGoalIcons(challenge: Challenge) {
        when {
            challenge.goal?.collectingPois != null -> {
                // mapNotNull drops POIs whose category, icon or URL is missing.
                val iconUrls = challenge.goal?.collectingPois?.mapNotNull { it.category?.icon?.url }?.toList()
                addIconRow(iconUrls)
            }

            challenge.activities != null -> {
                val iconUrls = challenge.activities?.mapNotNull { it.icon?.url }
                addIconRow(iconUrls)
            }
        }
    }

    /**
     * A null or empty list returns before visibility changes, so the module stays as it was.
     */
    private fun addIconRow(iconUrls: List<String>?) {
        if (iconUrls.isNullOrEmpty()) {
            return
        }
        visibility = View.VISIBLE

        val container = FlexboxLayout(context)
        val paddingLeftRight = DimensionUtils.dpToPx(context, 16.0f).toInt()
        val paddingTopBottom = DimensionUtils.dpToPx(context, 6.0f).toInt()

        // Icons flow left to right, wrap onto new lines and are centered on each line.
        container.flexWrap = FlexWrap.WRAP
        container.flexDirection = FlexDirection.ROW
        container.justifyContent = JustifyContent.CENTER
        container.alignItems = AlignItems.BASELINE
        container.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom)

        for (url in iconUrls) {
            // Each icon is a 36dp square. The 6dp margin on its right and bottom spaces icons
            // apart and separates wrapped lines.
            val iconSize = DimensionUtils.dpToPx(context, 36.0f).toInt()
            val icon = ImageView(context)
            val layoutParams = FlexboxLayout.LayoutParams(iconSize, iconSize)
            layoutParams.setMargins(0, 0, paddingTopBottom, paddingTopBottom)
            icon.layoutParams = layoutParams
            // The MULTIPLY filter tints the loaded image with the gray color.
            icon.setColorFilter(ContextCompat.getColor(context, R.color.oa_gray), PorterDuff.Mode.MULTIPLY)
            container.addView(icon)

            // Glide loads each URL asynchronously at low priority into its ImageView, so icons may
            // appear after the row is already laid out.
            OAGlide.with(context)
                .load(url)
                .priority(Priority.LOW)
                .into(icon)
        }

        badgeContainer.addView(
            container,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        inflate(context, R.layout.view_divider_line, badgeContainer)
    }

    /**
     * The quick-facts view is added before progress is checked. With null progress it stays in the
     * container with no facts set.
     */
    private fun addChallengeQuickFacts(challenge: Challenge) {
        val quickFactsView = ThreeColumnQuickFactsView(context)
        badgeContainer.addView(
            quickFactsView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        challenge.challengeParticipant?.progress?.let { challengeProgress ->
            val factFormatter = ChallengeFormatter(context)

            val achievedFormatted = factFormatter.formatProgress(challengeProgress)
            val remainingFormatted = factFormatter.formatRemaining(challengeProgress)
            val percentageFormatted = factFormatter.formatPercentage(challengeProgress)

            // The first column shows what has been achieved and the second what remains. The third
            // column, the percentage, is set only when the formatter returns a non-null value.
            quickFactsView.setQuickFact(
                ThreeColumnQuickFactsView.Column.FIRST,
                achievedFormatted,
                context.getString(NavigationR.string.challenges_achieved),
                false,
                null
            )

            quickFactsView.setQuickFact(
                ThreeColumnQuickFactsView.Column.SECOND,
                remainingFormatted,
                context.getString(NavigationR.string.challenges_remaining),
                false,
                null
            )

            if (percentageFormatted != null) quickFactsView.setQuickFact(
                ThreeColumnQuickFactsView.Column.THIRD,
                percentageFormatted,
                context.getString(NavigationR.string.challenge_progress),
                false,
                null
            )
        }
    }

    /**
     * The remaining types add nothing, so after bind the module stays GONE for them.
     */
    override fun handle(basket: Basket) {}

    override fun handle(comment: Comment) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(user: User) {}

    override fun handle(poi: Poi) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(document: Document) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(image: Image) {}

    override fun handle(track: Track) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(region: Region) {}

    override fun handle(hut: Hut) {}

    override fun handle(tour: Tour) {}

    override fun handle(offer: Offer) {}

    override fun handle(story: Story) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(literature: Literature) {}

    override fun handle(guide: Guide) {}

    override fun handle(customPage: CustomPage) {}

    /**
     * This is the only handler whose parameter is nullable; it ignores the value either way.
     */
    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(task: Task) {}

    override fun handle(condition: Condition) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(accessibilityReport: AccessibilityReport) {}

    /**
     * Triggered by a tap anywhere on badgeContainer once a challenge progress block has been
     * added.
     */
    private fun onRelatedTracksClicked() {
        listener?.onAction(VerboseAction.OPEN_RELATED_TRACKS)
    }
}
