/*
 * Shows a single button module that asks the listener to convert a track into a route, and only
 * for tracks the current user owns. The view starts gone. bind passes the view to detailed.apply
 * as an OoiDetailedAction. Of the handle overloads, only the Track one does any work; all others
 * return Unit and leave visibility as it is. For an owned track, the button gets a click listener
 * and the view's visibility follows whether CONVERT_TRACK_TO_ROUTE is available. A click only
 * reports REQUEST_CONVERT_TRACK_TO_ROUTE to the listener; the conversion is left to whoever
 * handles that action.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.views.StandardButton

/**
 * View with a button that requests converting an owned track to a route.
 */
class OoiConvertTrackToRouteView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailedAction, DetailsModule {

    /**
     * Set through setListener; while it is null, clicks on the button have no effect.
     */
    private var actionListener: VerboseActionListener? = null
    private lateinit var button: StandardButton

    init {
        initViews(context)
    }

    override fun setListener(listener: VerboseActionListener) {
        this.actionListener = listener
    }

    /**
     * Only detailed is used; the OAX, Glide and date-format arguments are ignored by this module.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_detailed_module_convert_track_to_route, this)
        button = findViewById(R.id.ooi_detailed_create_route_btn)

        // Gone by default, so non-track objects and unowned tracks take no space in the details
        // screen.
        isGone = true
    }

    override fun handle(track: Track) {
        // Only enable the view if the user is the creator of the track!
        val utils = RepositoryManager.instance(context).utils()

        // Returning here leaves visibility unchanged, so a view shown by an earlier bind is not
        // hidden again by this path.
        if (!utils.isOwnedContent(track)) {
            return
        }

        button.setOnClickListener {
            onConvertClicked(it)
        }

        // An owned track whose action is unavailable sets isVisible false, which makes the view
        // gone.
        isVisible = VerboseAction.CONVERT_TRACK_TO_ROUTE.isAvailable(context, track)
    }

    /**
     * Sends the request action rather than CONVERT_TRACK_TO_ROUTE itself; the listener decides how
     * to carry it out.
     */
    private fun onConvertClicked(view: View) {
        actionListener?.onAction(VerboseAction.REQUEST_CONVERT_TRACK_TO_ROUTE)
    }

    /**
     * This and every following overload, including Tour, is a no-op, so only Track content can
     * reveal the button.
     */
    override fun handle(task: Task) = Unit

    override fun handle(accessibilityReport: AccessibilityReport) = Unit

    override fun handle(avalancheReport: AvalancheReport?) = Unit

    override fun handle(gastronomy: Gastronomy) = Unit

    override fun handle(basket: Basket) = Unit

    override fun handle(literature: Literature) = Unit

    override fun handle(document: Document) = Unit

    override fun handle(event: Event) = Unit

    override fun handle(poi: Poi) = Unit

    override fun handle(skiResort: SkiResort) = Unit

    override fun handle(challenge: Challenge) = Unit

    override fun handle(customPage: CustomPage) = Unit

    override fun handle(knowledgePage: KnowledgePage) = Unit

    override fun handle(image: Image) = Unit

    override fun handle(guide: Guide) = Unit

    override fun handle(lodging: Lodging) = Unit

    override fun handle(webcam: Webcam) = Unit

    override fun handle(comment: Comment) = Unit

    override fun handle(story: Story) = Unit

    override fun handle(tour: Tour) = Unit

    override fun handle(organization: Organization) = Unit

    override fun handle(condition: Condition) = Unit

    override fun handle(hut: Hut) = Unit

    override fun handle(landingPage: LandingPage) = Unit

    override fun handle(user: User) = Unit

    override fun handle(offer: Offer) = Unit

    override fun handle(facility: Facility) = Unit

    override fun handle(region: Region) = Unit
}
