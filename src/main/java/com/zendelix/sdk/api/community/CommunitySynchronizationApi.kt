/*
 * Wraps each community synchronization and incentive endpoint in a lazy request that first looks
 * up the stored session token. Every public method hands two lambdas to communityRequest: one
 * builds the HTTP call on a SessionRequest, so the token headers come along, and the other turns
 * the body into the result with the shared mapper. Paths are assembled under {base}/community by
 * small helpers, one per collection, and these share one pattern: list the ids, load by
 * comma-joined ids, save to the collection or to an id, and delete by posting to {id}/delete.
 * Outcomes come back in a CommunityResult that carries either data or an error kind.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.ApiCache
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunitySynchronizationModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * The community endpoints of the user's synced content, sent with the active session's token;
 * without a session each answers NOT_LOGGED_IN and sends nothing.
 */
class CommunitySynchronizationApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), CommunitySynchronizationModule,
    com.zendelix.sdk.CommunityIncentivesModule {

    /**
     * One mapper serves all parse lambdas, and it is the shared validating instance rather than
     * one made for this class.
     */
    private val mapper = ObjectMappers.getSharedValidatingMapper()

    /**
     * Incentives endpoint: GET community/incentives/banner, parsed as a single object.
     */
    override fun viewRangerBanner(): BaseRequest<CommunityResult<com.zendelix.sdk.objects.community.incentives.ViewRangerBanner>> =
        communityRequest({ get(it.appendPath("incentives").appendPath("banner")) }) {
            mapper.readValue(it, com.zendelix.sdk.objects.community.incentives.ViewRangerBanner::class.java)
        }

    override fun loadUserProfile(): BaseRequest<CommunityResult<User>> =
        communityRequest({ get(it.appendPath("user").appendPath("profile")) }) { mapper.readValue(it, User::class.java) }

    /**
     * Posts the given JSON as the body; the answer is parsed as a User.
     */
    override fun saveUserProfile(data: ObjectNode): BaseRequest<CommunityResult<User>> =
        communityRequest({ post(it.appendPath("user").appendPath("profile"), data) }) { mapper.readValue(it, User::class.java) }

    override fun loadChallengeIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(it.appendPath("sync").appendPath("challenges")) }) { mapper.readValue(it, IdListAnswer::class.java) }

    /**
     * Ids are joined with commas into one path segment, so ['a','b'] becomes sync/challenges/a,b.
     * Only the list in the response's contents is returned.
     */
    override fun loadChallenges(ids: List<String>): BaseRequest<CommunityResult<List<Challenge>>> =
        communityRequest({ get(it.appendPath("sync").appendPath("challenges").appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<Challenge, Challenge>>() {}).contents
        }

    /**
     * Posts with no body to challenges/{id}/signup and parses the answer as a Challenge.
     */
    override fun signupChallenge(id: String): BaseRequest<CommunityResult<Challenge>> =
        communityRequest({ post(challenge(it, id).appendPath("signup"), null) }) { mapper.readValue(it, Challenge::class.java) }

    /**
     * A missing or non-boolean 'result' reads as false, since Jackson's path() gives a missing
     * node rather than null.
     */
    override fun leaveChallenge(id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(challenge(it, id).appendPath("leave"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    /**
     * Posts the array as given to challenges/participants/{participantId}/progress, a path outside
     * sync.
     */
    override fun updatePoiChallengeProgress(participantId: String, newlyAchieved: ArrayNode): BaseRequest<CommunityResult<ChallengeParticipant>> =
        communityRequest({
            post(it.appendPath("challenges").appendPath("participants").appendPath(participantId).appendPath("progress"), newlyAchieved)
        }) { mapper.readValue(it, ChallengeParticipant::class.java) }

    /**
     * Drops the cached answers about contents of the query's type, such as leaderboards.
     */
    override fun invalidateCachedUserRecommendationIds(query: UserRecommendationsQuery): BaseRequest<Boolean> {
        // Eviction matches any part of the cache key, so the raw value 'challenge' drops every key
        // that contains it, including one ending in 'challenges'. Nothing is sent to the server,
        // and the request answers true whatever was removed.
        ApiCache.instance(oax.context).evict { it.contains(query.type.mRawValue) }
        return ResultRequest(true)
    }

    override fun loadOfflineMapIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(offlineMaps(it)) }) { mapper.readValue(it, IdListAnswer::class.java) }

    override fun loadOfflineMaps(ids: List<String>): BaseRequest<CommunityResult<List<OfflineMap>>> =
        communityRequest({ get(offlineMaps(it).appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<OfflineMap, OfflineMap>>() {}).contents
        }

    /**
     * A null id posts to sync/offlinemaps itself; an id posts to sync/offlinemaps/{id}. Every save
     * method here follows the same rule.
     */
    override fun saveOfflineMap(id: String?, data: ObjectNode): BaseRequest<CommunityResult<OfflineMap>> =
        communityRequest({ post(offlineMaps(it).apply { id?.let { id -> appendPath(id) } }, data) }) { mapper.readValue(it, OfflineMap::class.java) }

    /**
     * Deletion is a POST with no body to {id}/delete, and its result flag is read the same way as
     * in leaveChallenge.
     */
    override fun deleteOfflineMap(id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(offlineMaps(it).appendPath(id).appendPath("delete"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    /**
     * Comments use the same four calls as POIs, tours and offline maps, under sync/comments.
     */
    override fun loadCommentIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(comments(it)) }) { mapper.readValue(it, IdListAnswer::class.java) }

    override fun loadComments(ids: List<String>): BaseRequest<CommunityResult<List<Comment>>> =
        communityRequest({ get(comments(it).appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<Comment, Comment>>() {}).contents
        }

    override fun saveComment(id: String?, data: ObjectNode): BaseRequest<CommunityResult<Comment>> =
        communityRequest({ post(comments(it).apply { id?.let { id -> appendPath(id) } }, data) }) { mapper.readValue(it, Comment::class.java) }

    override fun deleteComment(id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(comments(it).appendPath(id).appendPath("delete"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    override fun loadPoiIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(pois(it)) }) { mapper.readValue(it, IdListAnswer::class.java) }

    override fun loadPois(ids: List<String>): BaseRequest<CommunityResult<List<Poi>>> =
        communityRequest({ get(pois(it).appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<Poi, Poi>>() {}).contents
        }

    override fun savePoi(id: String?, data: ObjectNode): BaseRequest<CommunityResult<Poi>> =
        communityRequest({ post(pois(it).apply { id?.let { id -> appendPath(id) } }, data) }) { mapper.readValue(it, Poi::class.java) }

    override fun deletePoi(id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(pois(it).appendPath(id).appendPath("delete"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    /**
     * Images have only a create call, which posts to sync/images.
     */
    override fun createImage(data: ObjectNode): BaseRequest<CommunityResult<Image>> =
        communityRequest({ post(it.appendPath("sync").appendPath("images"), data) }) { mapper.readValue(it, Image::class.java) }

    /**
     * Each path helper appends to the builder it gets, which is the fresh community base of the
     * current request.
     */
    private fun pois(builder: UriBuilder) = builder.appendPath("sync").appendPath("pois")
    /**
     * Generic variants: kind is used as given for the segment after sync, so kind 'tours' reaches
     * the same path as loadTourIds.
     */
    override fun loadContentIds(kind: String): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(contents(it, kind)) }) { mapper.readValue(it, IdListAnswer::class.java) }

    override fun loadContents(kind: String, ids: List<String>): BaseRequest<CommunityResult<List<OoiDetailed>>> =
        communityRequest({ get(contents(it, kind).appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<OoiDetailed, OoiDetailed>>() {}).contents
        }

    override fun saveContent(kind: String, id: String?, data: ObjectNode): BaseRequest<CommunityResult<OoiDetailed>> =
        communityRequest({ post(contents(it, kind).apply { id?.let { id -> appendPath(id) } }, data) }) { mapper.readValue(it, OoiDetailed::class.java) }

    override fun deleteContent(kind: String, id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(contents(it, kind).appendPath(id).appendPath("delete"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    /**
     * Users are at community/users, outside sync; the list is taken from the response's contents.
     */
    override fun loadUsers(): BaseRequest<CommunityResult<List<com.zendelix.sdk.objects.ooi.snippet.UserSnippet>>> =
        communityRequest({ get(it.appendPath("users")) }) {
            mapper.readValue(it, object : TypeReference<Response<com.zendelix.sdk.objects.ooi.snippet.UserSnippet, com.zendelix.sdk.objects.ooi.snippet.UserSnippet>>() {}).contents
        }

    private fun contents(builder: UriBuilder, kind: String) = builder.appendPath("sync").appendPath(kind)

    private fun comments(builder: UriBuilder) = builder.appendPath("sync").appendPath("comments")

    override fun loadTourIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ get(tours(it)) }) { mapper.readValue(it, IdListAnswer::class.java) }

    override fun loadTours(ids: List<String>): BaseRequest<CommunityResult<List<Tour>>> =
        communityRequest({ get(tours(it).appendPath(ids.joinToString(","))) }) {
            mapper.readValue(it, object : TypeReference<Response<Tour, Tour>>() {}).contents
        }

    override fun saveTour(id: String?, data: ObjectNode): BaseRequest<CommunityResult<Tour>> =
        communityRequest({ post(tours(it).apply { id?.let { id -> appendPath(id) } }, data) }) { mapper.readValue(it, Tour::class.java) }

    override fun deleteTour(id: String): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ post(tours(it).appendPath(id).appendPath("delete"), null) }) { mapper.readTree(it).path("result").asBoolean() }

    private fun tours(builder: UriBuilder) = builder.appendPath("sync").appendPath("tours")

    private fun offlineMaps(builder: UriBuilder) = builder.appendPath("sync").appendPath("offlinemaps")

    /**
     * Challenges are addressed outside sync: community/challenges/{id}.
     */
    private fun challenge(builder: UriBuilder, id: String) = builder.appendPath("challenges").appendPath(id)

    /**
     * request builds the HTTP call with the token headers in scope, and parse turns the body into
     * T. Neither runs until load is called on the returned request.
     */
    private fun <T> communityRequest(
        request: SessionRequest.(UriBuilder) -> Request,
        parse: (String) -> T
    ): BaseRequest<CommunityResult<T>> = object : BaseRequest<CommunityResult<T>>(oax) {
        override fun load(): CommunityResult<T> {
            // The token is read again on every load from the user module's stored session. If that
            // module is not a CommunityUserApi or holds no token, the answer is NOT_LOGGED_IN and
            // no request is made.
            val token = (oax.communityX().user() as? CommunityUserApi)?.activeSession?.token
                ?: return CommunityResult(null, CommunityResult.Error.NOT_LOGGED_IN)
            val session = SessionRequest(RequestFactoryX.createHeaders(token))
            // Each load starts from a new {base}/community builder, so the helpers' appends never
            // carry over from one call to the next; null is passed for the caching options.
            val data = createParsedRequest(session.request(getBaseUriBuilder().appendPath("community")), null, parse).sync()
            // A null result from the synchronous call is reported as NETWORK_ERROR with no data; a
            // non-null result carries no error.
            return CommunityResult(data, if (data == null) CommunityResult.Error.NETWORK_ERROR else null)
        }
    }

    /**
     * Requests that carry the session's headers.
     */
    private inner class SessionRequest(private val headers: Map<String, String>) {
        /**
         * Both calls pass the session headers built in load, so every get or post inside a
         * communityRequest lambda carries them.
         */
        fun get(builder: UriBuilder) = createHttpGet(builder, headers)
        fun post(builder: UriBuilder, body: Any?) = createHttpPost(builder, body, headers)
    }
}
