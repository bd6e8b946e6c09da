/*
 * Lists the actions a detail page offers and decides, for one content, whether each applies.
 * isAvailable mostly reads the content's raw JSON through a small path helper and the hasContent
 * extension, so an action shows only when its field holds something. Some cases test the content's
 * class, its premium unlock, or Challenge and Facility properties instead. Actions not named in
 * the when are always available.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.details.ConditionsFragment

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
    OPEN_AUDIO_GUIDES_NEARBY,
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
    OPEN_LEADERBOARD,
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
    /**
     * Shares its availability rule with CHALLENGE_SIGNUP.
     */
    REQUEST_CHALLENGE_SIGNUP,
    /**
     * Shares its availability rule with CONVERT_TRACK_TO_ROUTE.
     */
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE;

    /**
     * The action can be done for the content: the content has what the action shows (a text, a
     * list of related contents, ...) and, for a premium tour, the user has bought it.
     */
    fun isAvailable(context: Context?, ooi: OoiDetailed): Boolean {
        // True for anything except a tour with the premium label. Such a tour counts as unlocked
        // only when meta.premium.isUserAccess is true; a missing node reads as false.
        val unlocked = !(ooi is Tour && ooi.hasLabel(Label.PREMIUM)) || ooi.json.path("meta").path("premium").path("isUserAccess").asBoolean()
        // Builds a JSON pointer from the names, so has("texts", "directions") looks at
        // /texts/directions. Any missing step gives a missing node, which hasContent rejects.
        fun has(vararg path: String) = ooi.json.at(path.joinToString("/", "/")).hasContent()
        return when (this) {
            // A locked premium tour offers neither details nor a roadbook.
            OPEN_DETAILS -> unlocked && (has("texts") || has("description"))
            OPEN_ROADBOOK -> unlocked && has("texts", "directions")
            // This action needs no unlock. Only the presence of the "coordinates" key counts, even
            // when its value is null or empty, whereas the text fields must hold content.
            OPEN_GETTING_THERE_MODULE -> ooi.json.has("coordinates") || has("texts", "publicTransit") || has("texts", "gettingThere") || has("texts", "parking")
            PLAN_A_ROUTE, OPEN_GETTING_THERE_DIALOG, OPEN_CURRENT_WEATHER -> has("point")
            // Only tours qualify, and only unlocked ones with a non-empty geometry.
            OPEN_STATISTICS, EXTENDED_ELEVATION_PROFILE -> ooi is Tour && unlocked && has("geometry")
            OPEN_CONTACT -> has("contact")
            OPEN_ACCESSIBILITY_REPORT -> has("accessibilityReport")
            // Whether current information exists is decided by ConditionsFragment.
            OPEN_CURRENT_INFORMATION -> ConditionsFragment.hasContent(ooi)
            OPEN_SKI_RESORT_CURRENT_INFORMATION -> has("conditions")
            OPEN_CURRENT_RISKS -> has("risks")
            OPEN_REST_STOPS, OPEN_SKI_RESORT_REST_STOPS -> has("restStops")
            OPEN_LITERATURE -> has("literature")
            OPEN_STAGES -> has("stages")
            OPEN_PART_OF_STAGES -> has("partOfStages")
            OPEN_TOUR_RECOMMENDATIONS -> has("tourRecommendations")
            OPEN_TRANSIT_TOURS -> has("transitTours")
            OPEN_ACCESS_TOURS -> has("accessTours")
            OPEN_OOIS -> has("relatedOois")
            // Needs at least two dates. A missing or non-array dates field has size 0 here.
            OPEN_ALL_DATES -> ooi.json.path("dates").size() > 1
            // The type must be exactly "audioguide"; a missing type reads as an empty string.
            OPEN_AUDIO_GUIDES_NEARBY -> ooi.json.path("type").asText() == "audioguide" && has("point")
            OPEN_SKIPASSES -> has("skipasses")
            OPEN_SKI_LODGINGS -> has("lodgings")
            OPEN_FACILITY_DOCUMENTS -> has("documents")
            OPEN_TASKS -> has("tasks")
            OPEN_SIGNPOST_DETAILS -> has("signpost")
            // Offered for every Organization, whatever its data holds.
            OPEN_ORGANIZATION_TOURS, OPEN_ORGANIZATION_LISTS, OPEN_AUTHORS, OPEN_ORGANIZATION_CONDITIONS, OPEN_LODGINGS, OPEN_HUTS, OPEN_POIS -> ooi is Organization
            // True only for a Challenge with a non-empty sponsoredBy. For other contents the cast
            // gives null, which isNullOrEmpty treats as empty.
            OPEN_ORGANIZATION -> !(ooi as? Challenge)?.sponsoredBy.isNullOrEmpty()
            // Defaults to true for contents that are not challenges. A challenge offers questions
            // only when it allows user comments.
            OPEN_QUESTIONS -> (ooi as? Challenge)?.allowUserComments() ?: true
            OPEN_RESPONSIBLES -> (ooi as? Facility)?.responsiblePersons?.isNotEmpty() == true
            // Needs UPDATE among the facility's meta permissions; missing meta or missing
            // permissions give false.
            CLAIM_RESPONSIBILITY -> ooi is Facility && ooi.meta?.permissions?.contains(Permission.UPDATE) == true
            OPEN_SHOP_URL -> ooi is Literature && has("shopUrl")
            CONVERT_TRACK_TO_ROUTE, REQUEST_CONVERT_TRACK_TO_ROUTE -> ooi is Track && has("geometry")
            // Only for a challenge the user has not joined that is not finished.
            CHALLENGE_SIGNUP, REQUEST_CHALLENGE_SIGNUP -> ooi is Challenge && ooi.challengeParticipant == null && !ooi.isFinished
            // A blank or missing booking URL hides booking.
            OPEN_BOOKING -> !ooi.bookingUrl.isNullOrBlank()
            else -> true
        }
    }
}

/** A value that holds something: a non-blank text, a number, a non-empty list or object. */
private fun JsonNode.hasContent(): Boolean = !isMissingNode && !isNull && (if (isTextual) asText().isNotBlank() else !isContainerNode || size() > 0)
