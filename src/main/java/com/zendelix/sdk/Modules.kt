package com.zendelix.sdk

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.community.LeaderboardIdDataListAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

// The modules a client hands out. Each holds what the app calls on it.

interface ContentsModule {
    fun loadOois(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>
    fun loadChallengeSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeSnippet>>
    fun loadChallenges(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<Challenge>>
    fun loadAvalancheReportSnippets(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReportSnippet>>
    fun loadAvalancheReports(ids: List<String>?, cachingOptions: CachingOptions?): BaseRequest<List<AvalancheReport>>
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

interface CommunityUserModule

interface CommunityModuleX {
    fun user(): CommunityUserModule
    fun challenges(): CommunityChallengesModule
}

interface InAppPurchasesModule
interface CmsModule
interface UtilModule
interface FilterModule
interface PlatformDataModuleX
interface ProjectModuleX
interface RoutingModule
interface StaticMapModule
interface NavigationModule
interface BuddyBeaconModule
interface SocialShareImageModule
