/*
 * Serves community challenge data: leaderboards, plus the list of all challenges, whose IDs are
 * resolved to snippets or full objects through oa.contents(). Every leaderboard call goes through
 * leaderboardRequest. That method either asks the inner RemoteDataSource directly, or first asks
 * the optional external source and falls back to the remote one when the external result is null.
 * The remote source only contacts the server for numeric challenge IDs, and it attaches a session
 * token when a session exists.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityChallengesModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import okhttp3.Request

class CommunityChallengesApi @JvmOverloads internal constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: CommunityChallengesModule.DataSource? = null
) : BaseApiX(oa, configuration), CommunityChallengesModule {

    /**
     * This is an inner class so it can use this API's request helpers. It also serves as the
     * default source handed to the external data source.
     */
    private val remoteDataSource = RemoteDataSource()

    override fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>> =
        leaderboardPreview(challengeId, null)

    override fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant> =
        leaderboard(query, null)

    override fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>> {
        // The query is built with only the challenge id and showUsersPosition(true); no block
        // count or start index is set here.
        val leaderboardRequest = leaderboardRequest(
            query = ChallengeLeaderboardQuery.builder()
                .challengeId(challengeId)
                .showUsersPosition(true)
                .build(),
            cachingOptions = cachingOptions
        )
        // A null answer, such as the one produced for a non-numeric challenge id, becomes an empty
        // list rather than null.
        return leaderboardRequest.transform { answer: LeaderboardIdDataListAnswer? -> answer?.participants.orEmpty() }
    }

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant> {

        // Each page issues its own leaderboard request with the query narrowed by
        // newBlockQuery(count, startIndex) and converts the answer to an ID/data list response. A
        // null answer stays null.
        val dataProvider = Pager.IdProvider<ChallengeParticipant> { count, startIndex ->
            leaderboardRequest(
                query = query.newBlockQuery(count, startIndex),
                cachingOptions = cachingOptions
            ).transform { answer: LeaderboardIdDataListAnswer? -> answer?.toIdDataListResponse() }
        }.let { IdDataProvider(it) }

        return RequestFactory.createPagerRequest(query.count, dataProvider)
    }

    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<LeaderboardIdDataListAnswer> {
        // Without an external source, the remote source is used directly and receives no default
        // source.
        val dataSource = externalDataSource ?: return remoteDataSource.leaderboardRequest(null, query, cachingOptions)

        // The external source receives the remote source as its default, so it can delegate to
        // that source on its own.
        val dataSourceRequest = dataSource.leaderboardRequest(
            defaultDataSource = remoteDataSource,
            query = query,
            cachingOptions = cachingOptions
        )

        // Falls back to the remote source when the external source delivers no result
        return object : ChainedOptionalRequest<LeaderboardIdDataListAnswer, LeaderboardIdDataListAnswer>(dataSourceRequest) {
            override fun with(result: LeaderboardIdDataListAnswer?): BaseRequest<LeaderboardIdDataListAnswer> {
                // A non-null result is wrapped in an already-finished request. A null result
                // triggers a fresh remote request with the same query and caching options.
                return result?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
            }
        }
    }

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> =
        loadAllChallengesIds(null)

    override fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        val baseRequest = createBaseRequest(
            request = createAllChallengesRequest(),
            typeReference = object : TypeReference<Response<IdListResponse, IdListResponse>>() {},
            cachingOptions = cachingOptions
        )
        // The identity transform leaves the ID list unchanged and only adapts the request type.
        return RequestFactory.createSingleResultRequest(baseRequest).transform { it }
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> =
        loadAllChallengeSnippets(null)

    override fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // The ID provider ignores count and start index, so every block request loads the whole
        // challenge ID list before those IDs are resolved to snippets.
        return RequestFactory.createChainedPagerRequest(
            count = -1,
            chainedRequestProvider = { ids -> oa.contents().loadChallengeSnippets(ids, cachingOptions) },
            idsResultRequestProvider = { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    override fun loadAllChallenges(): PageableRequest<Challenge> =
        loadAllChallenges(null)

    override fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // This matches the snippet loader, except that the IDs resolve to full Challenge objects.
        return RequestFactory.createChainedPagerRequest(
            count = -1,
            chainedRequestProvider = { ids -> oa.contents().loadChallenges(ids, cachingOptions) },
            idsResultRequestProvider = { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    /**
     * The URL is challenge/<challengeId>/leaderboard plus the query's own parameters. The token,
     * which may be null, is turned into request headers.
     */
    private fun createLeaderboardRequest(query: ChallengeLeaderboardQuery, token: String?): Request {
        val urlBuilder = query
            .appendAsParams(
                getBaseUriBuilder()
                    .appendPath("challenge")
                    .appendPath(query.challengeId)
                    .appendPath("leaderboard")
            )

        val headers = RequestFactoryX.createHeaders(token)
        return createHttpGet(urlBuilder, headers)
    }

    private fun createAllChallengesRequest(): Request {
        // All challenge IDs come from the contents path filtered by the challenge type's raw
        // value, and this request is sent with no extra headers.
        val urlBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)

        return createHttpGet(urlBuilder, null)
    }

    /**
     * A new options object is built on each access, allowing responses up to 1800 seconds (30
     * minutes) stale under the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(30 * 60)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    private inner class RemoteDataSource : CommunityChallengesModule.DataSource {

        override fun leaderboardRequest(
            defaultDataSource: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<LeaderboardIdDataListAnswer> {
            // For example, id "123" reaches the server, while "abc" or an id with no digits at all
            // returns a finished request with a null result and makes no network call. The session
            // handed to the builder may be null, and then the request carries no token.
            return when {
                // Only numeric challenge ids can be requested from the server
                query.challengeId.matches("[0-9]+".toRegex()) -> RequestFactoryX.createOptionalSessionBasedRequest(oax) { session ->
                    val baseRequest = createBaseRequest(
                        request = createLeaderboardRequest(query, session?.token),
                        typeReference = object : TypeReference<Response<LeaderboardIdDataListAnswer, LeaderboardIdDataListAnswer>>() {},
                        cachingOptions = cachingOptions
                    )
                    RequestFactory.createSingleResultRequest(baseRequest)
                }
                else -> ResultRequest<LeaderboardIdDataListAnswer>(null)
            }
        }
    }
}
