package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.UserRecommendationsQuery
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.community.LeaderboardIdDataListAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterAnswer
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.MapConfiguration

// The modules a client hands out. Each holds what the app calls on it.

interface ContentsModule {
    fun loadOois(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    /** The coming dates' free places of a hut or lodging. */
    fun loadAvailability(id: String, type: com.zendelix.sdk.objects.ooi.snippet.OoiType): BaseRequest<List<com.zendelix.sdk.objects.availability.Availability>>
    fun loadSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<com.zendelix.sdk.objects.ooi.snippet.OoiSnippet>>
    fun loadOoi(id: String): BaseRequest<OoiDetailed> = loadOois(listOf(id), null).transform { oois: List<OoiDetailed>? -> oois?.firstOrNull() }
    fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet> = loadSnippets(listOf(id), null).transform { snippets: List<OoiSnippet>? -> snippets?.firstOrNull() }
    fun loadOoiSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> = loadSnippets(ids, null)
    fun loadChallengeSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeSnippet>>
    fun loadChallenges(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<Challenge>>
    fun loadAvalancheReportSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReportSnippet>>
    fun loadAvalancheReports(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReport>>
    fun loadChallenge(id: String): BaseRequest<Challenge>

    /** The snippets related to the query's content, count of them from startIndex, with their total. */
    fun loadRelated(query: com.zendelix.sdk.api.contents.related.RelatedQuery, startIndex: Int, count: Int): BaseRequest<FilterAnswer>
    fun availability(): AvailabilityModule
}

interface AvailabilityModule {
    fun loadAvailabilities(id: String, type: OoiType?): BaseRequest<List<com.zendelix.sdk.objects.availability.Availability>>
}

interface WeatherModule {
    fun loadForecast(point: com.zendelix.sdk.objects.ApiLocation): BaseRequest<com.zendelix.sdk.objects.weather.WeatherForecast>
}

interface ContentReachModule {
    fun loadReport(id: String?): BaseRequest<com.zendelix.sdk.objects.contentreach.ContentReachReport>
    fun loadReport(id: String?, cachingOptions: CachingOptions?): BaseRequest<com.zendelix.sdk.objects.contentreach.ContentReachReport>
}

interface CategoryModule {
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>
    fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree>
    fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>
    fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
}

interface AvalancheReportModule {
    fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse>
    fun loadAvalancheReportIds(query: AvalancheReportQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet>
    fun loadAvalancheReportSnippets(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet>
    fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport>
    fun loadAvalancheReports(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport>
}

interface MapModule {
    fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse>
    fun loadAlertsIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>>
    fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse>
    fun loadAudioGuideIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>>
    fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>>
    fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<ImageSnippet>>
    fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>>
    fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<WebcamSnippet>>
}

interface CommunityChallengesModule {
    fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>>
    fun leaderboardPreview(challengeId: String, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeParticipant>>
    fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant>
    fun leaderboard(query: ChallengeLeaderboardQuery, options: CachingOptions?): PageableRequest<ChallengeParticipant>
    fun loadAllChallengeIds(): BaseRequest<IdListResponse>
    fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet>
    fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>
    fun loadAllChallenges(): PageableRequest<Challenge>
    fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge>

    /**
     * A source of leaderboards that answers before the server, or hands on to the default source.
     */
    interface DataSource {
        fun leaderboardRequest(
            defaultDataSource: DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<LeaderboardIdDataListAnswer>
    }
}

/**
 * The partner offers the community shows its users.
 */
interface CommunityIncentivesModule {
    fun viewRangerBanner(): BaseRequest<CommunityResult<com.zendelix.sdk.objects.community.incentives.ViewRangerBanner>>
}

interface CommunityUserModule {
    fun prepareLogin(user: String, password: String)

    /** Prepares the login of the user whose password is still to come; the login form starts with the name. */
    fun prepareLogin(user: String)

    /** The user name of the login prepared last; null for none. */
    val preparedUser: String?
    fun autoLogin(): BaseRequest<LoginResult>
    fun logout(): BaseRequest<Boolean>

    /** Brings the partner account of the merge token into the logged-in user's account. */
    fun mergeAccount(mergeToken: String): BaseRequest<Boolean>
}

interface CommunityModuleX {
    fun user(): CommunityUserModule
    fun incentives(): CommunityIncentivesModule
    fun challenges(): CommunityChallengesModule
    fun synchronization(): CommunitySynchronizationModule

    /** The page where one registers or logs in, offering single sign-on with the providers when enabled. */
    fun getRegistrationUrl(embedded: Boolean, ssoEnabled: Boolean, providers: Set<com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider>): String

    /** The page that signs in with the provider's account right away. */
    fun getDirectSingleSignOnUrl(embedded: Boolean, provider: com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider): String

    /** The page that signs in with the ID token the provider gave the app on the device. */
    fun getNativeSingleSignOnUrl(embedded: Boolean, provider: com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider, idToken: String): String

    /** The page where the user sets a new password, with the token of the reset mail or of the user's session. */
    fun getResetPasswordUrl(embedded: Boolean, token: String): String

    /** The page that brings a partner account (its merge token) into a community account, with single sign-on when enabled. */
    fun getViewrangerMergeUrl(embedded: Boolean, mergeToken: String?, ssoEnabled: Boolean, providers: Set<com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider>): BaseRequest<String>
}

/**
 * The community's side of the user's synced content; each answer says when nobody is logged in.
 */
interface CommunitySynchronizationModule {
    fun loadUserProfile(): BaseRequest<CommunityResult<User>>

    /** Stores what the user may change of their profile, their account settings; gives the profile as stored. */
    fun saveUserProfile(data: ObjectNode): BaseRequest<CommunityResult<User>>
    fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadChallenges(ids: List<String>): BaseRequest<CommunityResult<List<Challenge>>>
    fun signupChallenge(id: String): BaseRequest<CommunityResult<Challenge>>
    fun leaveChallenge(id: String): BaseRequest<CommunityResult<Boolean>>
    fun updatePoiChallengeProgress(participantId: String, newlyAchieved: ArrayNode): BaseRequest<CommunityResult<ChallengeParticipant>>
    fun invalidateCachedUserRecommendationIds(query: UserRecommendationsQuery): BaseRequest<Boolean>
    fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadOfflineMaps(ids: List<String>): BaseRequest<CommunityResult<List<OfflineMap>>>

    /**
     * Stores the map on the server, anew without an id; gives it as stored.
     */
    fun saveOfflineMap(id: String?, data: ObjectNode): BaseRequest<CommunityResult<OfflineMap>>
    fun deleteOfflineMap(id: String): BaseRequest<CommunityResult<Boolean>>
    fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadComments(ids: List<String>): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.ooi.verbose.Comment>>>

    /**
     * Stores the user's comment on the server, anew without an id; gives it as stored.
     */
    fun saveComment(id: String?, data: ObjectNode): BaseRequest<CommunityResult<com.zendelix.sdk.objects.ooi.verbose.Comment>>
    fun deleteComment(id: String): BaseRequest<CommunityResult<Boolean>>
    fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadTours(ids: List<String>): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.ooi.verbose.Tour>>>

    /** Stores the user's tour on the server, anew without an id; gives it as stored. */
    fun saveTour(id: String?, data: ObjectNode): BaseRequest<CommunityResult<com.zendelix.sdk.objects.ooi.verbose.Tour>>
    fun deleteTour(id: String): BaseRequest<CommunityResult<Boolean>>
    fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadPois(ids: List<String>): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.ooi.verbose.Poi>>>

    /**
     * Stores the user's point of interest on the server, anew without an id; gives it as stored.
     */
    fun savePoi(id: String?, data: ObjectNode): BaseRequest<CommunityResult<com.zendelix.sdk.objects.ooi.verbose.Poi>>
    fun deletePoi(id: String): BaseRequest<CommunityResult<Boolean>>

    /**
     * Creates an image on the server from its JSON and its picture ("data", base64); gives it as stored.
     */
    fun createImage(data: ObjectNode): BaseRequest<CommunityResult<com.zendelix.sdk.objects.ooi.verbose.Image>>

    /** The ids (with their meta) of the user's contents kept under sync/<kind>, such as "baskets" or "tasks". */
    fun loadContentIds(kind: String): BaseRequest<CommunityResult<IdListAnswer>>
    fun loadContents(kind: String, ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>>

    /**
     * Stores the content on the server, anew without an id; gives it as stored.
     */
    fun saveContent(kind: String, id: String?, data: ObjectNode): BaseRequest<CommunityResult<OoiDetailed>>
    fun deleteContent(kind: String, id: String): BaseRequest<CommunityResult<Boolean>>

    /** The community's users, to pick from. */
    fun loadUsers(): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.ooi.snippet.UserSnippet>>>
}

interface InAppPurchasesModule {
    /** Has the platform check a store purchase (for a content id, or a subscription's Pro level) and grant it to the user. */
    fun validatePurchase(sku: String, packageName: String, purchaseToken: String, idOrLevel: String, isSubscription: Boolean): BaseRequest<com.zendelix.sdk.objects.community.CommunityResult<Boolean>>
}
interface CmsModule
interface UtilModule {
    fun <T> block(block: Block<T>): BaseRequest<T>
    fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>>
}
interface FilterModule {
    /** The snippets that match the query, count of them from startIndex, with the total and the suggestions. */
    fun loadSnippets(query: FilterQueryX, startIndex: Int, count: Int): BaseRequest<FilterAnswer>
}
interface PlatformDataModuleX {
    /** The sports the platform favours, as categories. */
    fun loadFavoredSports(): BaseRequest<List<CategoryTree>>


    /** The image of an icon of the icon font, as the query asks for it. */
    fun iconFontIconUrl(query: com.zendelix.sdk.api.image.IconFontIconQuery): String
}
interface ProjectModuleX {
    fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>

    /** The address of the project's web page of the kind. */
    fun portalPageUrl(page: PortalPage): String

    /** The widgets of the project's page, in the order the page shows them; those of kinds the app doesn't know are left out. */
    fun loadPageWidgets(cachingOptions: CachingOptions?): BaseRequest<List<com.zendelix.sdk.objects.project.PageWidgetItem>>

    enum class PortalPage(val path: String) { COMMUNITY("community"), CONTENT("content"), PRO("pro"), PRIVACY("privacy"), TERMS_AND_CONDITIONS("terms") }
}
interface RoutingModule {
    /** The routing categories of the type, as a tree. */
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>

    /** The routes for the query from the first of the sources that has any; empty where none has. */
    fun loadRoutes(sources: List<RoutingSource>, query: com.zendelix.sdk.api.routing.RoutingQuery): BaseRequest<List<com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection>>

    /** The position with its altitude in meters; null where the altitude is not known. */
    fun loadElevation(location: com.zendelix.sdk.objects.ApiLocation): BaseRequest<com.zendelix.sdk.objects.ApiLocation>

    /** Where routes come from: the open street map or the platform's own ways. */
    enum class RoutingSource(val rawValue: String) { OSM("osm"), ZENDELIX("zendelix") }

    companion object {
        /**
         * Hiking at 4 km/h, for categories that bring no routing of their own.
         */
        @JvmField
        val DEFAULT_ROUTING = DefaultRouting("hiking", "hiking", CategoryTree.Speed(4.0))
    }

    class DefaultRouting(override val categoryName: String, override val routingProfile: String, override val speed: CategoryTree.Speed) :
        CategoryTree.Routing(categoryName, routingProfile, speed)
}
interface StaticMapModule {
    /** The map image of a content, in the size asked for (pixels). */
    fun imageUrl(image: com.zendelix.sdk.api.staticmap.StaticMapImage, width: Int, height: Int): String
}
interface BuddyBeaconModule {
    /** This device, as the beacon's messages name it. */
    fun createDeviceInfo(): com.zendelix.sdk.objects.buddybeacon.DeviceInfo
    /** Sends the user's messages to their beacon, oldest first; the last message ends the beacon. */
    fun send(messages: List<com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage>, lastMessage: Boolean): BaseRequest<CommunityResult<Boolean>>
    /** The buddies' positions, the latest first. */
    fun fetchLocationHistory(buddyIds: List<String>): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage>>>
    /** The ids of the buddies' beacons, with their lastModifiedAt. */
    fun loadBeaconIds(): BaseRequest<CommunityResult<IdListAnswer>>
    /** The buddies' beacons by id, each with its latest message. */
    fun loadBeacons(ids: List<String>): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.buddybeacon.BuddyBeacon>>>
}
interface SocialShareImageModule
