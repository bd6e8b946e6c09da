/*
 * Renders the accessibility section of an object's detail screen from an AccessibilityReport. The
 * view inflates its layout and starts hidden. bind clears the content container and hands the view
 * to the detailed object's apply; of the handle overloads, only the AccessibilityReport one builds
 * anything. That overload adds views in order: certificate rows, up to four collapsible impairment
 * sections built by addImpairmentSection, then an optional footer. Each section's headline click
 * goes to toggleImpairmentDetails, which flips the section's details and divider and rotates the
 * arrow.
 */
package com.zendelix.showcase.content.verbose.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.HORIZONTAL
import android.widget.LinearLayout.VERTICAL
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.text.TextBuilder
import com.zendelix.format.DateFormatHelper
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Impairment
import com.zendelix.sdk.objects.ooi.Tag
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
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.TextViewHelper
import com.zendelix.showcase.framework.icons.getImpairmentIconIds
import com.zendelix.showcase.IntentFactory

/**
 * A detail module that implements every handle overload of OoiDetailedAction, so it can be passed
 * to apply for any object type.
 */
class OoiAccessibilityView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedAction, DetailsModule {

    /**
     * Set once in initView during init, so it is ready before bind or any handle call adds
     * children to it.
     */
    private lateinit var contentContainer: LinearLayout
    /**
     * Stored by setListener, but none of the code here reads it.
     */
    private var listener: VerboseActionListener? = null

    init {
        initView(context)
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    /**
     * Clears the views from any earlier bind before apply, so rebinding the same view does not
     * stack a second copy of the sections. The oa, glideRequests and formatter arguments are not
     * used.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        contentContainer.removeAllViews()
        detailed.apply(this)
    }

    /**
     * The inflate call attaches the layout to this view, so the container lookup below finds the
     * child inside it.
     */
    private fun initView(context: Context) {
        val view = View.inflate(context, R.layout.ooi_detailed_module_accessibility_view, this)

        contentContainer = view.findViewById(R.id.accessibility_content_container)

        // Hide by default
        setVisibility(View.GONE)
    }

    /**
     * Makes the module visible, then appends views to contentContainer in a fixed order:
     * certificates, then impairment sections, then footer. Because each view is added at the end,
     * changing the order of these calls changes the on-screen order.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        setVisibility(View.VISIBLE)

        // The safe-call chain leaves out both a null certified or certificates list and an empty
        // list; only a non-empty list adds certificate rows.
        if(accessibilityReport.certified?.certificates?.isNotEmpty() == true){
            for (certificate in accessibilityReport.certified.certificates) {
                // This 22dp value is used twice: as the headline's bottom padding and as the gap
                // between the icon and the title.
                val proxy = DimensionUtils.dpToPx(getContext(), 22f)
                // Created inside the loop, so each certificate gets its own bold accessibility
                // headline above its row.
                val linearLayoutHeadline = TextView(getContext())
                linearLayoutHeadline.setText(com.zendelix.navigation.R.string.accessibility)
                linearLayoutHeadline.setTextSize(COMPLEX_UNIT_SP, 20f)
                linearLayoutHeadline.setTypeface(null, Typeface.BOLD)
                linearLayoutHeadline.setPadding(0, 0, 0, proxy)
                contentContainer.addView(linearLayoutHeadline, MATCH_PARENT, WRAP_CONTENT)

                val linearLayoutImpairmentSection = LinearLayout(getContext())
                linearLayoutImpairmentSection.setLayoutTransition(LayoutTransition())
                linearLayoutImpairmentSection.setOrientation(HORIZONTAL)
                linearLayoutImpairmentSection.setGravity(Gravity.CENTER)

                val imageView = ImageView(getContext())

                // Loads the certificate icon from its URL into the image view through OAGlide.
                OAGlide.with(imageView).load(certificate.iconUrl).into(imageView)

                // A tap on the icon opens a web link built from the certificate's name, not from
                // its icon URL.
                imageView.setOnClickListener { view ->
                    openCertificateLink(imageView, certificate, view)
                }

                // The icon is 32dp wide and as tall as its content. The title next to it takes the
                // rest of the centred row.
                linearLayoutImpairmentSection.addView(imageView, DimensionUtils.dpToPx(getContext(), 32f), WRAP_CONTENT)

                val textView = TextView(getContext())
                textView.setText(certificate.title)
                textView.setTypeface(null, Typeface.BOLD)
                textView.setGravity(Gravity.CENTER_VERTICAL)
                textView.setPadding(proxy, 0, 0, 0)

                linearLayoutImpairmentSection.addView(textView, MATCH_PARENT, WRAP_CONTENT)

                // Added at wrap-content width. With gravity CENTER on the row, the icon and title
                // stay grouped together.
                contentContainer.addView(linearLayoutImpairmentSection, WRAP_CONTENT, WRAP_CONTENT)
            }
        }

        // Each call returns early when its impairment is null, so only the impairments present in
        // the report get a section. The enum value picks the icon set for that impairment.
        addImpairmentSection(accessibilityReport.walkingDisability, com.zendelix.navigation.R.string.accessibilityReport_walkingDisability, ImpairmentType.WALKINGDISABILITY)

        addImpairmentSection(accessibilityReport.hearingImpairment, com.zendelix.navigation.R.string.accessibilityReport_hearingImpairment, ImpairmentType.HEARINGIMPAIRMENT)

        addImpairmentSection(accessibilityReport.visualImpairment, com.zendelix.navigation.R.string.accessibilityReport_visualImpairment, ImpairmentType.VISUALIMPAIRMENT)

        addImpairmentSection(accessibilityReport.cognitiveDisability, com.zendelix.navigation.R.string.accessibilityReport_cognitiveDisability, ImpairmentType.COGNITIVDISABILITY)

        // The footer needs both certified and a non-empty source name. With certified set but no
        // source name, the validity dates are not shown either.
        if(accessibilityReport.certified != null && accessibilityReport?.meta?.source?.name?.isNotEmpty() == true){
            // Add prepaired by Text
            val proxy = DimensionUtils.dpToPx(getContext(), 11f)
            val linearLayoutFooter = TextView(getContext())

            // Fills the prepared-by string resource with the source name as its first argument.
            val textBuilderPreparedBy = TextBuilder.Factory.create(linearLayoutFooter.context, com.zendelix.navigation.R.string.accessibilityReport_prepairedBy)
                .withFirst(accessibilityReport.meta.source.name)
                .build()
            linearLayoutFooter.text = textBuilderPreparedBy

            linearLayoutFooter.setPadding(0, proxy, 0, 0)
            contentContainer.addView(linearLayoutFooter, MATCH_PARENT, WRAP_CONTENT)

            // add localiced data
            var dateFormatHelper = DateFormatHelper.create(getContext()).dateFormatter()

            // Builds a date formatter from this view's context, not the formatter passed to bind.
            // Both dates use the same DateUtils flags: the date including the year, in numeric
            // form.
            val toFormat = dateFormatHelper.format(accessibilityReport.certified.to)
                .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)

            val fromFormat = dateFormatHelper.format(accessibilityReport.certified.from)
                .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)

            val linearLayoutValidity = TextView(getContext())

            // The from date fills the first placeholder and the to date the second, so both dates
            // land in the validity sentence.
            val validityTextBuilderPreparedBy = TextBuilder.Factory.create(linearLayoutValidity.context, com.zendelix.navigation.R.string.accessibility_certification_fromToText)
                .withFirst(fromFormat)
                .withSecond(toFormat)
                .build()
            linearLayoutValidity.text = validityTextBuilderPreparedBy
            linearLayoutValidity.setPadding(0, proxy, 0, proxy)
            contentContainer.addView(linearLayoutValidity, MATCH_PARENT, WRAP_CONTENT)

            // Divider
            val viewDivider: View = View(getContext())
            // A 1dp full-width divider closes the footer below the validity text.
            viewDivider.setBackgroundResource(R.color.oa_gray_divider)

            val heightDivider = DimensionUtils.dpToPx(getContext(), 1f)
            contentContainer.addView(viewDivider, LayoutParams(MATCH_PARENT, heightDivider))
        }
    }

    /**
     * Every other OoiDetailedAction overload does nothing, so for any object that is not an
     * AccessibilityReport the module adds no content.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
        // no-op
    }

    override fun handle(basket: Basket) {
        // no-op
    }

    override fun handle(challenge: Challenge) {
        // no-op
    }

    override fun handle(comment: Comment) {
        // no-op
    }

    override fun handle(condition: Condition) {
        // no-op
    }

    override fun handle(customPage: CustomPage) {
        // no-op
    }

    override fun handle(document: Document) {
        // no-op
    }

    override fun handle(event: Event) {
        // no-op
    }

    override fun handle(facility: Facility) {
        // no-op
    }

    override fun handle(gastronomy: Gastronomy) {
        // no-op
    }

    override fun handle(guide: Guide) {
        // no-op
    }

    override fun handle(hut: Hut) {
        // no-op
    }

    override fun handle(image: Image) {
        // no-op
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // no-op
    }

    override fun handle(landingPage: LandingPage) {
        // no-op
    }

    override fun handle(literature: Literature) {
        // no-op
    }

    override fun handle(lodging: Lodging) {
        // no-op
    }

    override fun handle(offer: Offer) {
        // no-op
    }

    override fun handle(organization: Organization) {
        // no-op
    }

    override fun handle(poi: Poi) {
        // no-op
    }

    override fun handle(region: Region) {
        // no-op
    }

    override fun handle(skiResort: SkiResort) {
        // no-op
    }

    override fun handle(story: Story) {
        // no-op
    }

    override fun handle(task: Task) {
        // no-op
    }

    override fun handle(tour: Tour) {
        // no-op
    }

    override fun handle(track: Track) {
        // no-op
    }

    override fun handle(user: User) {
        // no-op
    }

    override fun handle(webcam: Webcam) {
        // no-op
    }

    /**
     * Adds one collapsible section for an impairment, in this order: icon row, headline row with
     * arrow, a divider, and a details container that starts hidden. Only the headline row reacts
     * to clicks, through toggleImpairmentDetails.
     */
    private fun addImpairmentSection(impairment: Impairment?, nameResourceId: Int, impairmentType: ImpairmentType) {
        // A missing impairment adds no views, which is why handle can call this for all four types
        // without checking them first.
        if (impairment == null) return

        val padding = DimensionUtils.dpToPx(getContext(), 11f)
        val doublePadding = DimensionUtils.dpToPx(getContext(), 22f)
        // This left padding is negative: 14dp in pixels with its sign flipped.
        val paddingLeft = -DimensionUtils.dpToPx(getContext(), 14f)
        val classification = impairment.classification

        // Picks the icon resource ids for this classification, using the extension function for
        // the given impairment type.
        val equipmentImageIds = classification.getImpairmentIconIds(impairmentType)

        // Symbols
        val linearLayoutImpairments = LinearLayout(getContext())
        linearLayoutImpairments.setLayoutTransition(LayoutTransition())
        linearLayoutImpairments.setOrientation(HORIZONTAL)
        linearLayoutImpairments.setGravity(Gravity.START)
        // A 22dp bottom padding separates the icons from the headline below.
        linearLayoutImpairments.setPadding(paddingLeft, 0, 0, doublePadding)

        contentContainer.addView(linearLayoutImpairments, WRAP_CONTENT, WRAP_CONTENT)

        // Icons are inserted at their list index, so the row keeps the same order as the id list.
        equipmentImageIds.forEachIndexed { index, equipmentImageId ->
            val icon = ImageView(getContext())
            // With adjustViewBounds and the 32dp limits, each icon keeps its aspect ratio and is
            // at most 32dp on either side.
            icon.setAdjustViewBounds(true)
            icon.setMaxWidth(DimensionUtils.dpToPx(icon.getContext(), 32f))
            icon.setMaxHeight(DimensionUtils.dpToPx(icon.getContext(), 32f))
            icon.setImageResource(equipmentImageId)
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER)

            linearLayoutImpairments.addView(icon, index, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }

        // Headline

        val linearLayoutImpairmentHeadline = LinearLayout(getContext())
        linearLayoutImpairmentHeadline.setLayoutTransition(LayoutTransition())
        linearLayoutImpairmentHeadline.setOrientation(HORIZONTAL)
        // With a weight sum of 10, the title (weight 8.5) takes 85% of the row width and the arrow
        // (weight 1.5) takes 15%. Both are given a width of 0 so the weights alone decide the
        // split.
        linearLayoutImpairmentHeadline.setWeightSum(10f)
        linearLayoutImpairmentHeadline.setPadding(0, 0, 0, padding)

        contentContainer.addView(linearLayoutImpairmentHeadline, MATCH_PARENT, WRAP_CONTENT)

        val textViewHeadline: TextView = TextView(getContext())
        textViewHeadline.setText(nameResourceId)
        textViewHeadline.setTextSize(COMPLEX_UNIT_SP, 20f)
        textViewHeadline.setTypeface(null, Typeface.BOLD)
        linearLayoutImpairmentHeadline.addView(textViewHeadline, LinearLayout.LayoutParams(0, WRAP_CONTENT, 8.5f))

        val imageViewCollapseArrow: ImageView = ImageView(getContext())
        // The arrow starts pointing down. The toggle rotates it by 180 degrees on each click.
        imageViewCollapseArrow.setImageResource(R.drawable.ic_arrowhead_down_16dp)
        linearLayoutImpairmentHeadline.addView(imageViewCollapseArrow,
            LinearLayout.LayoutParams(
                0,
                DimensionUtils.dpToPx(getContext(), 32F), 1.5f
            )
        )


        // divider
        val divider: View = View(getContext())
        // This divider shows while the section is collapsed. It is hidden while the details are
        // open, and the details container's own divider at its end replaces it.
        divider.setBackgroundResource(R.color.oa_gray_divider)

        val heightOfDivider = DimensionUtils.dpToPx(getContext(), 1f)

        contentContainer.addView(divider, LayoutParams(MATCH_PARENT, heightOfDivider))

        // Details

        // setup container
        val linearLayoutImpairmentView = LinearLayout(getContext())
        linearLayoutImpairmentView.setOrientation(VERTICAL)
        // The details start collapsed. They are shown only through the headline click handler set
        // at the end of this method.
        linearLayoutImpairmentView.setVisibility(View.GONE)
        contentContainer.addView(linearLayoutImpairmentView, MATCH_PARENT, WRAP_CONTENT)

        // add properties
        for (certificate in impairment.properties) {
            // Each property becomes a bold line with a checkmark at its start. The loop variable
            // is called certificate, but it goes over impairment.properties.
            val textView: TextView = TextView(getContext())
            textView.setText(certificate.title)
            textView.setGravity(Gravity.CENTER_VERTICAL)
            textView.setTypeface(null, Typeface.BOLD)
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_checkmark, 0, 0, 0)
            textView.setCompoundDrawablePadding(DimensionUtils.dpToPx(textView.context, 12f))
            textView.setPadding(0, 0, 0, padding)
            linearLayoutImpairmentView.addView(textView, MATCH_PARENT, WRAP_CONTENT)
        }

        // add description
        val description: TextView = TextView(getContext())
        // TextViewHelper sets the impairment's free text on the description view.
        TextViewHelper.setText(description, impairment.text)
        description.setPadding(0, doublePadding, 0, padding)
        linearLayoutImpairmentView.addView(description, MATCH_PARENT, WRAP_CONTENT)

        val reportUrl = impairment.reportUrl
        // The full-report link is added only when reportUrl is neither null nor empty.
        if (!reportUrl.isNullOrEmpty()) {
            val linkToFullAccessibilityReport: TextView = TextView(getContext())
            // Fills the view-full-report string with the section's own name, which is read again
            // from nameResourceId.
            val linkToReportText = TextBuilder.Factory.create(linkToFullAccessibilityReport.context, com.zendelix.navigation.R.string.accessibilityReport_viewFullReport)
                .withFirst(linkToFullAccessibilityReport.context.getString(nameResourceId))
                .build()

            linkToFullAccessibilityReport.setText(linkToReportText)
            linkToFullAccessibilityReport.setTextColor(ContextCompat.getColor(linkToFullAccessibilityReport.context, com.zendelix.navigation.R.color.customer_colors__link))
            linkToFullAccessibilityReport.setPadding(0, 0, 0, doublePadding)
            // Opens the report URL in a web intent when the link is tapped.
            linkToFullAccessibilityReport.setOnClickListener { view ->
                openReportUrl(linkToFullAccessibilityReport, impairment, view)
            }
            linearLayoutImpairmentView.addView(linkToFullAccessibilityReport, MATCH_PARENT, WRAP_CONTENT)
        }

        // Divider
        val viewDivider: View = View(getContext())
        viewDivider.setBackgroundResource(R.color.oa_gray_divider)

        val heightDivider = DimensionUtils.dpToPx(getContext(), 1f)
        // This closing divider sits inside the details container, so it shows and hides together
        // with the details.
        linearLayoutImpairmentView.addView(viewDivider, LayoutParams(MATCH_PARENT, heightDivider))

        // Registered last, once the arrow, details container and top divider all exist. The lambda
        // captures exactly these three views, so each headline toggles only its own section.
        linearLayoutImpairmentHeadline.setOnClickListener { view ->
            toggleImpairmentDetails(
                imageViewCollapseArrow,
                linearLayoutImpairmentView,
                divider, view
            )
        }
    }

    /**
     * Passed to getImpairmentIconIds to choose the icon set. The constant names are used exactly
     * as they are written here.
     */
    enum class ImpairmentType {

        WALKINGDISABILITY,
        HEARINGIMPAIRMENT,
        VISUALIMPAIRMENT,
        COGNITIVDISABILITY
    }

    /**
     * These helpers get everything they need through their parameters and do not use any instance
     * state. The view parameters they take are not used.
     */
    companion object {

        /**
         * Starts a web intent for the certificate's name, using orEmpty for a null name, from the
         * image view's context.
         */
        private fun openCertificateLink(imageView: ImageView, certificate: Tag, view: View) {
            val intent = IntentFactory.webIntent(imageView.context, certificate.name.orEmpty())

            ContextCompat.startActivity(imageView.context, intent, null)
        }

        /**
         * Starts a web intent for the impairment's reportUrl, using the context of the tapped link
         * view.
         */
        private fun openReportUrl(
            linkToFullAccessibilityReport: TextView,
            impaired: Impairment,
            view: View
        ) {
            val intent = IntentFactory.webIntent(
                linkToFullAccessibilityReport.context,
                impaired.reportUrl.orEmpty()
            )

            ContextCompat.startActivity(linkToFullAccessibilityReport.context, intent, null)
        }

        /**
         * Switches a section between collapsed and expanded. The details container and the
         * headline divider are always in opposite states.
         */
        private fun toggleImpairmentDetails(
            collapseArrowImage: ImageView,
            linearLayoutImpairmentView: LinearLayout,
            divider: View,
            view: View
        ) {
            // rotationBy adds to the current angle, so repeated clicks turn the arrow 0→180→360.
            // That makes it point up when expanded and down when collapsed.
            collapseArrowImage.animate()
                .rotationBy(180f)
                .setInterpolator(LinearInterpolator())
                .start()
            // Only GONE counts as collapsed. Starting from the GONE set in addImpairmentSection,
            // the first click expands the section and hides the divider, and the second click
            // collapses it again.
            if (linearLayoutImpairmentView.getVisibility() == View.GONE) {
                linearLayoutImpairmentView.setVisibility(View.VISIBLE)
                divider.setVisibility(View.GONE)
            } else {
                divider.setVisibility(View.VISIBLE)
                linearLayoutImpairmentView.setVisibility(View.GONE)
            }
        }
    }
}
