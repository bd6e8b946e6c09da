/*
 * Sends the user's beacon positions and reads back buddies' histories and the beacons, each as a
 * community request. Each public method only gives its URL and how to parse the answer.
 * communityRequest wraps these into a lazy request that, when it runs, reads the active session's
 * token and builds the URL under the project's community path. It then sends the request with a
 * bearer header, and its result is a CommunityResult that holds either data or an error.
 */
package com.zendelix.sdk.api.buddybeacon

import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.BuddyBeaconModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

/**
 * The buddy beacon: the user's positions sent to their beacon, and their buddies' read back; sent
 * with the active session's token, and without one answered NOT_LOGGED_IN.
 */
class BuddyBeaconApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), BuddyBeaconModule {

    private val mapper = ObjectMappers.getSharedValidatingMapper()

    /**
     * Describes this device from the build's manufacturer, model and OS release, together with the
     * configured user agent.
     */
    override fun createDeviceInfo(): DeviceInfo = DeviceInfo.builder()
        .manufacturer(Build.MANUFACTURER)
        .model(Build.MODEL)
        .osVersion(Build.VERSION.RELEASE)
        .userAgent(configuration.userAgent)
        .build()

    /**
     * Posts the messages as JSON to community/buddybeacon/messages with lastMessage=true or false.
     */
    override fun send(messages: List<BuddyBeaconMessage>, lastMessage: Boolean): BaseRequest<CommunityResult<Boolean>> =
        communityRequest({ uri, headers -> createHttpPost(beacon(uri).appendPath("messages").appendQueryParameter("lastMessage", lastMessage.toString()), messages, headers) }) {
            // path never yields null, so a missing result field reads as false instead of failing.
            mapper.readTree(it).path("result").asBoolean()
        }

    /**
     * Buddy ids go comma-joined into one parameter; for example, [a, b] gives buddies=a,b.
     */
    override fun fetchLocationHistory(buddyIds: List<String>): BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> =
        communityRequest({ uri, headers -> createHttpGet(beacon(uri).appendPath("history").appendQueryParameter("buddies", buddyIds.joinToString(",")), headers) }) {
            mapper.readValue(it, object : TypeReference<Response<BuddyBeaconMessage, BuddyBeaconMessage>>() {}).contents
        }

    /**
     * The ids come from the community sync path, not from under buddybeacon.
     */
    override fun loadBeaconIds(): BaseRequest<CommunityResult<IdListAnswer>> =
        communityRequest({ uri, headers -> createHttpGet(uri.appendPath("sync").appendPath("buddybeacons"), headers) }) {
            mapper.readValue(it, IdListAnswer::class.java)
        }

    /**
     * The ids joined by commas form one path segment; for example, [a, b] gives
     * sync/buddybeacons/a,b.
     */
    override fun loadBeacons(ids: List<String>): BaseRequest<CommunityResult<List<BuddyBeacon>>> =
        communityRequest({ uri, headers -> createHttpGet(uri.appendPath("sync").appendPath("buddybeacons").appendPath(ids.joinToString(",")), headers) }) {
            mapper.readValue(it, object : TypeReference<Response<BuddyBeacon, BuddyBeacon>>() {}).contents
        }

    private fun beacon(builder: UriBuilder) = builder.appendPath("buddybeacon")

    private fun <T> communityRequest(request: (UriBuilder, Map<String, String>) -> Request, parse: (String) -> T): BaseRequest<CommunityResult<T>> =
        object : BaseRequest<CommunityResult<T>>(oax) {
            // The token and the URL are read when the request runs, not when it is made, so a
            // login in between is taken into account.
            override fun load(): CommunityResult<T> {
                val token = (oax.communityX().user() as? CommunityUserApi)?.activeSession?.token
                    ?: return CommunityResult(null, CommunityResult.Error.NOT_LOGGED_IN)
                val uri = getBaseUriBuilder().appendPath("community")
                // The inner request runs synchronously inside this one, and its bearer header
                // replaces the configured Authorization.
                val data = createParsedRequest(request(uri, RequestFactoryX.createHeaders(token)), null, parse).sync()
                // A null from the inner request, such as when there is no delegate or no body, is
                // reported as NETWORK_ERROR.
                return CommunityResult(data, if (data == null) CommunityResult.Error.NETWORK_ERROR else null)
            }
        }
}
