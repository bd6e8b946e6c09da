package com.zendelix.showcase.content.verbose

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * What the user can ask for on a detail page: the sub-pages it opens and the things it does.
 */
enum class VerboseAction {
    BOOKMARK,
    CHALLENGE_SIGNUP,
    CLAIM_RESPONSIBILITY,
    CONVERT_TRACK_TO_ROUTE,
    EXTENDED_ELEVATION_PROFILE,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ACCESS_TOURS,
    OPEN_ALL_DATES,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_CONDITIONS,
    OPEN_CONTACT,
    OPEN_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_GETTING_THERE_MODULE,
    OPEN_HUTS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_OOIS,
    OPEN_ORGANIZATION,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_PART_OF_STAGES,
    OPEN_POIS,
    OPEN_QUESTIONS,
    OPEN_RELATED_TRACKS,
    OPEN_RESPONSIBLES,
    OPEN_REST_STOPS,
    OPEN_REVIEWS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKIPASSES,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_TRANSIT_TOURS,
    PLAN_A_ROUTE,
    REQUEST_CHALLENGE_SIGNUP,
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE;

    /**
     * Whether the action can be taken on the content: joining a challenge only while it runs and
     * the user has not joined, booking only where the content names where to book.
     */
    fun isAvailable(context: Context?, ooi: OoiDetailed): Boolean = when (this) {
        CHALLENGE_SIGNUP, REQUEST_CHALLENGE_SIGNUP -> ooi is Challenge && !ooi.isFinished && ooi.challengeParticipant == null
        OPEN_BOOKING -> !ooi.bookingUrl.isNullOrBlank()
        else -> true
    }
}
