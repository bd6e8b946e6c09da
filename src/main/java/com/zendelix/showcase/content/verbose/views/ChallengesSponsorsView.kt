/*
 * Renders the sponsors of a challenge and opens the sponsoring organization when an image, the
 * teaser or the view is tapped. Each bind of a challenge rebuilds the children from scratch. One
 * sponsor gets a message, a large image, an optional teaser and a row between two dividers.
 * Several sponsors get a message and a gray horizontal strip of images. Each created image gets a
 * transition name and is recorded in trackedViews, which getSharedElements returns with duplicate
 * names removed, and every tap path ends in openOrganization.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.animation.TransitionNames.SharedElementsHost

class ChallengesSponsorsView : LinearLayout, DetailsModule, SharedElementsHost {

    /**
     * Null until setListener is called, and taps do nothing before that.
     */
    private var listener: VerboseActionListener? = null

    /**
     * Set in bind before addSponsors runs, so the images created there can start loading.
     */
    private var glideRequests: GlideRequests? = null

    /**
     * Set only when the challenge has sponsors, and openOrganization needs it to check whether the
     * action is available.
     */
    private var challenge: Challenge? = null

    /**
     * Image and transition-name pairs collected while building, cleared together with the child
     * views on each bind so pairs from an earlier binding are not returned.
     */
    private val trackedViews = mutableListOf<Pair<View, String>>()

    /**
     * Only the inflation constructor is declared, and it takes a non-null attrs.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: DateFormatHelper,
        detailed: OoiDetailed
    ) {
        // Both the type check and the smart cast must hold, and any other object leaves the
        // current children untouched.
        if (detailed.type == OoiType.CHALLENGE && detailed is Challenge) {
            this.glideRequests = glideRequests

            // Clearing before adding keeps a repeated bind from duplicating children or tracked
            // pairs.
            removeAllViews()
            trackedViews.clear()
            addSponsors(detailed)
        }
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    private fun addSponsors(challenge: Challenge) {
        // A null or empty sponsor list returns here with the view already emptied by bind, and
        // visibility is left as it was.
        if (challenge.sponsoredBy.isNullOrEmpty()) {
            return
        }
        this.challenge = challenge

        val padding16dp = DimensionUtils.dpToPx(context, 16f)
        val padding6dp = DimensionUtils.dpToPx(context, 6f)

        orientation = VERTICAL
        visibility = View.VISIBLE

        // Null and empty lists returned above, so the else branch handles two or more sponsors.
        if (challenge.sponsoredBy?.size == 1) {
            // Single sponsor
            val sponsoredBy = challenge.sponsoredBy[0]

            addMessage(resources.getString(R.string.sponser_coopWithOurPartner), padding16dp, padding6dp)
            // This id check is what keeps the non-null assertion in createSponsorImage from
            // failing, and the large image is twice the preview-size dimension wide.
            if (sponsoredBy.primaryImage?.id != null) {
                addView(
                    createSponsorImage(sponsoredBy, context.resources.getDimensionPixelSize(com.zendelix.alpenverein.R.dimen.user_image_preview_size) * 2, true, true),
                    LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                )
            }
            if (sponsoredBy.teaserText != null) {
                addTeaser(sponsoredBy, padding16dp, padding6dp)
            }

            // Separator
            addView(DividerView(context, false, false), MATCH_PARENT, WRAP_CONTENT)
            // Both dividers are built with their vertical and horizontal margins removed.
            addSponsorRow(sponsoredBy, padding16dp, padding6dp)
            // Separator
            addView(DividerView(context, false, false), MATCH_PARENT, WRAP_CONTENT)
        } else {
            // Multiple sponsors
            addMessage(resources.getString(R.string.challenges_sponsoredby_multiple), padding16dp, padding6dp)

            val container = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setBackgroundColor(ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.oa_gray_f3))
                setPadding(0, padding16dp, 0, padding16dp)
            }

            val screenWidth = resources.displayMetrics.widthPixels
            // The divisor counts all sponsors, including those without an image. With a 1080 px
            // wide screen and 3 sponsors, each image is requested 180 px wide, and if one sponsor
            // lacks an image the strip holds two 180 px images.
            val imageSize = screenWidth / (2 * challenge.sponsoredBy.size)

            challenge.sponsoredBy.forEach { sponsoredBy ->
                if (sponsoredBy.primaryImage?.id != null) {
                    container.addView(
                        createSponsorImage(sponsoredBy, imageSize, true, true),
                        LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    )
                }
            }

            addView(container, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /**
     * Gray 14sp caption with 16dp padding at the sides and 6dp above and below.
     */
    private fun addMessage(message: String, padding16dp: Int, padding6dp: Int) {
        val messageView = TextView(context).apply {
            text = message
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.oa_gray_6f))
            setPadding(padding16dp, padding6dp, padding16dp, padding6dp)
        }
        addView(messageView, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Sits on the same gray background just below the large image, is capped at two lines with an
     * ending ellipsis, and a tap opens the organization.
     */
    private fun addTeaser(sponsoredBy: OrganizationSnippet, padding16dp: Int, padding6dp: Int) {
        val textView = TextView(context).apply {
            text = sponsoredBy.teaserText
            textSize = 16f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setBackgroundColor(ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.oa_gray_f3))
            setPadding(padding16dp, 0, padding16dp, DimensionUtils.dpToPx(context, 20f))

            setOnClickListener {
                onTeaserClick(it)
            }
        }
        addView(textView, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun onTeaserClick(view: View) {
        openOrganization()
    }

    /**
     * Precondition: sponsoredBy.primaryImage.id is non-null, which every caller checks. The flags
     * add the gray background and 20dp vertical padding: the row passes false for both, while the
     * large and strip images pass true.
     */
    private fun createSponsorImage(
        sponsoredBy: OrganizationSnippet,
        width: Int,
        needBackground: Boolean,
        needPadding: Boolean
    ): ImageView {
        return ImageView(context).apply {
            if (needBackground) {
                setBackgroundColor(ContextCompat.getColor(context, com.zendelix.alpenverein.R.color.oa_gray_f3))
            }
            if (needPadding) {
                setPadding(0, DimensionUtils.dpToPx(context, 20f), 0, DimensionUtils.dpToPx(context, 20f))
            }

            // The name comes from the image id, so sponsors sharing an image share a name.
            // getSharedElements keeps only the first of them.
            ViewCompat.setTransitionName(this, TransitionNames.transitionName(null, sponsoredBy.primaryImage!!.id))
            // The request asks for alpha and a width kept in aspect ratio, loads at low priority
            // in ARGB_8888 at original size, and cross-fades in. It is skipped through the safe
            // calls if glideRequests is null.
            glideRequests?.load(
                OAImage.builder(sponsoredBy.primaryImage!!.id)
                    .alpha(true)
                    .maintainAspectWidth(width)
                    .build()
            )
                ?.priority(Priority.LOW)
                ?.format(DecodeFormat.PREFER_ARGB_8888)
                ?.override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                ?.transition(DrawableTransitionOptions.withCrossFade())
                ?.into(this)
            setOnClickListener {
                onImageClick(it)
            }

            val pair = Pair<View, String>(this, ViewCompat.getTransitionName(this))
            if (!trackedViews.contains(pair)) {
                trackedViews.add(pair)
            }
        }
    }

    private fun onImageClick(view: View) {
        openOrganization()
    }

    private fun addSponsorRow(sponsoredBy: OrganizationSnippet, padding16dp: Int, padding6dp: Int) {
        // The theme's selectableItemBackground gives the row standard touch feedback.
        val container = LinearLayout(context).apply {
            orientation = HORIZONTAL

            val outValue = TypedValue()
            this.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
            setPadding(padding16dp, padding6dp, padding16dp, padding6dp)
        }

        // Organization image
        val imageSize = context.resources.getDimensionPixelSize(com.zendelix.alpenverein.R.dimen.user_image_preview_size)
        // Square preview-size image, vertically centered beside the name.
        if (sponsoredBy.primaryImage?.id != null) {
            container.addView(
                createSponsorImage(sponsoredBy, imageSize, false, false),
                LayoutParams(imageSize, imageSize).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            )
        }

        // Name
        container.addView(TextView(context).apply {
            text = sponsoredBy.title
            textSize = 16f

            layoutParams = LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginStart = DimensionUtils.dpToPx(context, 4f)
            }
        })

        // The row has a fixed height of 60dp.
        addView(container, LayoutParams(MATCH_PARENT, DimensionUtils.dpToPx(context, 60f)))

        // This listener is set on the whole sponsors view, not on the row container, so a tap
        // anywhere in the view that no child handles opens the organization.
        setOnClickListener {
            onRowClick(it)
        }
    }

    private fun onRowClick(view: View) {
        openOrganization()
    }

    /**
     * All tap handlers end here. The tap does nothing without a listener or a bound challenge, or
     * when the action is not available for this challenge.
     */
    private fun openOrganization() {
        val listener = listener ?: return
        val challenge = challenge ?: return

        if (VerboseAction.OPEN_ORGANIZATION.isAvailable(context, challenge)) {
            listener.onAction(VerboseAction.OPEN_ORGANIZATION)
        }
    }

    /**
     * The extras are ignored. Pairs keep their creation order, and HashSet.add returning false
     * drops each later pair whose name was already seen, so two sponsors sharing one image id give
     * a single pair.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val set = HashSet<String>()
        val distinct = mutableListOf<Pair<View, String>>()

        for (pair in trackedViews) {
            val id = pair.second
            if (set.add(id)) {
                distinct.add(pair)
            }
        }

        return distinct
    }
}
