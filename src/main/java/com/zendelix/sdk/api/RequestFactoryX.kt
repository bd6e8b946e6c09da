package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.api.community.Session

object RequestFactoryX {

    /**
     * The headers that carry a user's token; none without one.
     */
    @JvmStatic
    fun createHeaders(token: String?): Map<String, String> =
        if (token == null) emptyMap() else mapOf("Authorization" to "Bearer $token")

    /**
     * A request made, when it runs, from the active session or null when nobody is logged in.
     */
    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(oax: OAX, block: (Session?) -> BaseRequest<T>): BaseRequest<T> =
        object : BaseRequest<T>(oax) {
            override fun load(): T? = block((oax.communityX().user() as? CommunityUserApi)?.activeSession).sync()
        }
}
