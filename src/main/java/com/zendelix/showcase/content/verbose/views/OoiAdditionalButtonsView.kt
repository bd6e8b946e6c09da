/*
 * Builds a row of buttons for an OOI detail screen, based on which kind of detailed object is
 * shown. bind clears the row and hands this view to the object's apply as an OoiDetailedAction.
 * The handle overload for that kind then offers a fixed, ordered list of candidate buttons, and
 * bind may add an audio-guides button at the end. Each candidate passes through
 * addButtonFromResource and addButtonWithText, and becomes a button only if its VerboseAction
 * reports itself available for that object. Clicks forward only the action to the listener set
 * through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.format.DateFormatHelper
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Stats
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
import com.zendelix.showcase.content.MyPageButtonContainer
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.VerboseActionListener

/**
 * A button container that also acts as the type dispatcher for OoiDetailed objects, with one
 * handle overload per kind. Kinds whose handler is empty get no buttons of their own.
 */
class OoiAdditionalButtonsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : MyPageButtonContainer(
    context, attrs
), OoiDetailedAction, DetailsModule {

    /**
     * Read when a button is clicked, not when it is created. A listener set after bind still
     * receives clicks. While it is null, clicks are dropped.
     */
    private var listener: VerboseActionListener? = null

    /**
     * Replaces any earlier listener. Buttons that already exist use the new one on their next
     * click, because the click lambda looks up the field each time.
     */
    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    /**
     * Rebuilds the button row from scratch for one object. formatter, oax and glideRequests are
     * not used here.
     */
    override fun bind(
        oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed
    ) {
        // Clears every child first, so calling bind again for another object never leaves buttons
        // from the previous one.
        removeAllViews()

        // Lets the object pick the matching handle overload below, which adds the type-specific
        // buttons before the shared button that follows.
        detailed.apply(this)
        // Every kind is offered the audio-guides button except a Tour carrying the PLAN label. For
        // such a tour, handle has already set the view to GONE, and it stays hidden because no
        // button is added here.
        if (!(detailed is Tour && detailed.hasLabel(Label.PLAN))) {
            addButtonFromResource(R.string.audio_guides_nearby, VerboseAction.OPEN_AUDIO_GUIDES_NEARBY, detailed)
        }

        // The view is only ever switched to VISIBLE here and never hidden. When no candidate is
        // available, the row keeps its previous visibility. A hidden PLAN tour, for example, stays
        // GONE on a later bind that yields no buttons.
        if (childCount > 0) {
            visibility = VISIBLE
        }
    }

    /**
     * A planned tour gets no buttons at all and hides the whole row. Any other tour gets up to
     * eleven candidates, in the order they appear on screen.
     */
    override fun handle(tour: Tour) {
        if (tour.hasLabel(Label.PLAN)) {
            visibility = GONE
        } else {
            // Passes the current child count to the container's removeButtonsFrom before adding.
            // Every non-empty handler follows this same order.
            removeButtonsFrom(childCount)

            addButtonFromResource(
                R.string.elevation_profile_and_way_types, VerboseAction.EXTENDED_ELEVATION_PROFILE, tour
            )
            addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, tour)
            addButtonFromResource(R.string.directions, VerboseAction.OPEN_ROADBOOK, tour)
            addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, tour)
            addButtonFromResource(R.string.restStop, VerboseAction.OPEN_REST_STOPS, tour)
            addButtonFromResource(R.string.literature, VerboseAction.OPEN_LITERATURE, tour)
            addButtonFromResource(R.string.currentInfos, VerboseAction.OPEN_CURRENT_INFORMATION, tour)
            // Both stage entries share one label. Which one, if any, appears depends only on
            // isAvailable for OPEN_STAGES and OPEN_PART_OF_STAGES.
            addButtonFromResource(R.string.stages, VerboseAction.OPEN_STAGES, tour)
            addButtonFromResource(R.string.stages, VerboseAction.OPEN_PART_OF_STAGES, tour)
            addButtonFromResource(R.string.statistics, VerboseAction.OPEN_STATISTICS, tour)
            addButtonFromResource(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, tour)
        }
    }

    override fun handle(track: Track) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.currentInfos, VerboseAction.OPEN_CURRENT_INFORMATION, track)
    }

    override fun handle(poi: Poi) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, poi)
        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, poi)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, poi)
        addButtonFromResource(
            R.string.poi_tourRecommendations, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, poi
        )
        addButtonFromResource(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, gastronomy)
        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, gastronomy)
        addButtonFromResource(
            R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, gastronomy
        )
        addButtonFromResource(
            R.string.poi_tourRecommendations, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, gastronomy
        )
        addButtonFromResource(
            R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, gastronomy
        )
    }

    override fun handle(webcam: Webcam) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, webcam)
        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, webcam)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, webcam)
    }

    /**
     * Conditions, events, offers, stories, ski resorts and literature all end with the shared
     * related-content button, which opens OPEN_OOIS.
     */
    override fun handle(condition: Condition) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.currentRisks, VerboseAction.OPEN_CURRENT_RISKS, condition)
        addButtonFromResource(R.string.current_weather, VerboseAction.OPEN_CURRENT_WEATHER, condition)
        addRelatedContentButton(condition)
    }

    override fun handle(event: Event) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, event)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, event)
        addButtonFromResource(R.string.allDates, VerboseAction.OPEN_ALL_DATES, event)
        addRelatedContentButton(event)
    }

    override fun handle(lodging: Lodging) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, lodging)
        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, lodging)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, lodging)
        addButtonFromResource(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, lodging)
    }

    override fun handle(offer: Offer) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, offer)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, offer)
        addRelatedContentButton(offer)
    }

    /**
     * No buttons of its own. After bind, only the audio-guides candidate can appear for this kind,
     * and the same holds for each other empty handler below.
     */
    override fun handle(landingPage: LandingPage) {
        // N/A
    }

    override fun handle(story: Story) {
        removeButtonsFrom(childCount)

        addRelatedContentButton(story)
    }

    override fun handle(skiResort: SkiResort) {
        removeButtonsFrom(childCount)

        // Ski resorts use their own current-information and rest-stop actions rather than the tour
        // ones. Their details button carries the ski-resort label instead of the generic one.
        addButtonFromResource(R.string.currentInfos, VerboseAction.OPEN_SKI_RESORT_CURRENT_INFORMATION, skiResort)
        addButtonFromResource(R.string.theSkiresort, VerboseAction.OPEN_DETAILS, skiResort)
        addButtonFromResource(R.string.skipasses, VerboseAction.OPEN_SKIPASSES, skiResort)
        addButtonFromResource(R.string.skiresort_reststops, VerboseAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)
        addButtonFromResource(R.string.lodgings, VerboseAction.OPEN_SKI_LODGINGS, skiResort)
        addButtonFromResource(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, skiResort)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, skiResort)
        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, skiResort)
        addRelatedContentButton(skiResort)
    }

    override fun handle(literature: Literature) {
        removeButtonsFrom(childCount)

        addRelatedContentButton(literature)
    }

    override fun handle(image: Image) {
        // N/A
    }

    override fun handle(hut: Hut) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.contact, VerboseAction.OPEN_CONTACT, hut)
        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, hut)
        addButtonFromResource(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, hut)
        // Same action as the POI tour recommendations, shown under a nearby-tours label.
        addButtonFromResource(R.string.nearbyTours, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, hut)
        addButtonFromResource(R.string.transitionsToFurtherHuts, VerboseAction.OPEN_TRANSIT_TOURS, hut)
        addButtonFromResource(R.string.access_tours_section_title, VerboseAction.OPEN_ACCESS_TOURS, hut)
        addButtonFromResource(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, hut)
    }

    override fun handle(organization: Organization) {
        removeButtonsFrom(childCount)

        // Each button here needs a positive count in these stats before its availability is even
        // checked. With publishedToursCount equal to 0, for example, the tours button is skipped
        // even if OPEN_ORGANIZATION_TOURS would be available.
        val stats: Stats = organization.stats
        if (stats.publishedToursCount > 0) addButtonFromResource(
            R.string.tours, VerboseAction.OPEN_ORGANIZATION_TOURS, organization
        )
        if (stats.publishedListsCount > 0) addButtonFromResource(
            R.string.lists, VerboseAction.OPEN_ORGANIZATION_LISTS, organization
        )
        if (stats.activeAuthorsCount > 0) addButtonFromResource(R.string.authors, VerboseAction.OPEN_AUTHORS, organization)
        if (stats.publishedConditionsCount > 0) addButtonFromResource(
            R.string.currentConditions, VerboseAction.OPEN_ORGANIZATION_CONDITIONS, organization
        )
        if (stats.publishedLodgingsCount > 0) addButtonFromResource(R.string.lodgings, VerboseAction.OPEN_LODGINGS, organization)
        if (stats.publishedHutsCount > 0) addButtonFromResource(R.string.huts, VerboseAction.OPEN_HUTS, organization)
        if (stats.publishedPoisCount > 0) addButtonFromResource(R.string.sights, VerboseAction.OPEN_POIS, organization)
    }

    override fun handle(facility: Facility) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.document, VerboseAction.OPEN_FACILITY_DOCUMENTS, facility)
        addButtonFromResource(R.string.tasks_and_inspections, VerboseAction.OPEN_TASKS, facility)
        addButtonFromResource(R.string.signpost, VerboseAction.OPEN_SIGNPOST_DETAILS, facility)
    }

    override fun handle(document: Document) {
        // N/A
    }

    override fun handle(region: Region) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.literature, VerboseAction.OPEN_LITERATURE, region)
    }

    override fun handle(user: User) {
        // N/A
    }

    override fun handle(challenge: Challenge) {
        removeButtonsFrom(childCount)

        addButtonFromResource(R.string.details, VerboseAction.OPEN_DETAILS, challenge)
        // Rules, prizes and terms appear only when that text is present. Like the first button,
        // all three send OPEN_DETAILS, so the listener cannot tell them apart on click.
        if (challenge.texts?.rules != null) {
            addButtonFromResource(R.string.rules, VerboseAction.OPEN_DETAILS, challenge)
        }
        if (challenge.texts?.prizes != null) {
            addButtonFromResource(R.string.challenges_prizes, VerboseAction.OPEN_DETAILS, challenge)
        }
        // Questions are offered only when the challenge allows user comments. The leaderboard
        // candidate is always offered last.
        if (challenge.allowUserComments()) {
            addButtonFromResource(R.string.contribution_questions, VerboseAction.OPEN_QUESTIONS, challenge)
        }
        if (challenge.texts?.terms != null) {
            addButtonFromResource(R.string.challenge_challengeTerms, VerboseAction.OPEN_DETAILS, challenge)
        }
        addButtonFromResource(R.string.challenges_leaderboard, VerboseAction.OPEN_LEADERBOARD, challenge)
    }

    /**
     * The parameter is nullable, unlike the other overloads. Since the body is empty, null needs
     * no handling.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
        // N/A
    }

    override fun handle(task: Task) {
        // N/A
    }

    override fun handle(comment: Comment) {
        // N/A
    }

    override fun handle(guide: Guide) {
        // N/A
    }

    override fun handle(customPage: CustomPage) {
        // N/A
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // N/A
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // N/A
    }

    override fun handle(basket: Basket) {
        // N/A
    }

    /**
     * Shared helper so every kind offers the same label and OPEN_OOIS action for related content.
     */
    private fun addRelatedContentButton(ooi: OoiDetailed) {
        addButtonFromResource(R.string.related_content, VerboseAction.OPEN_OOIS, ooi)
    }

    /**
     * Resolves the label from resources before the availability check, so the string is looked up
     * even for buttons that end up not being created.
     */
    private fun addButtonFromResource(
        textResId: Int, action: VerboseAction, ooi: OoiDetailed
    ) {
        val text = context.getString(textResId)
        addButtonWithText(text, action, ooi)
    }

    // Only adds the button if the action is available for this ooi
    private fun addButtonWithText(text: String, action: VerboseAction, ooi: OoiDetailed) {
        // The availability check receives the object, but a click passes only the action. Any
        // per-object data must therefore be reached by the listener some other way.
        if (action.isAvailable(context, ooi)) {
            createButton(text).setOnClickListener { onButtonClicked(action) }
        }
    }

    /**
     * Safe-call on the listener: without one set, a click does nothing and raises no error.
     */
    private fun onButtonClicked(action: VerboseAction) {
        listener?.onAction(action)
    }
}
