/*
 * Adds the active community user's session token to the Authorization header of requests that the
 * given matcher accepts. A request the matcher rejects, one made with no token, or one that
 * already carries a bearer value passes through unchanged.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.community.CommunityUserApi
import okhttp3.Request

class TokenRequestTransformer(
    private val requestMatcher: RequestMatcher,
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }

        // If the user module is not a CommunityUserApi or has no active session, the token is null
        // and the request is returned as it is.
        val userApi = oa.communityX().user() as? CommunityUserApi
        val token = userApi?.activeSession?.token

        return attachUserToken(request, token)
    }

    private fun attachUserToken(request: Request, token: String?): Request {
        if (token == null) return request

        val authHeader = request.header("Authorization")
        // This is a case-sensitive substring check. For example, "Basic abc" has no "Bearer", so
        // the token is appended and the header becomes "Basic abc, " followed by the new value.
        if (authHeader?.contains("Bearer") == true) {
            // A bearer authorization is already present, leave it untouched
            return request
        }

        val headers = RequestFactoryX.createHeaders(token)
        val newHeader = headers["Authorization"] ?: return request
        // Append the user token to an existing authorization value
        val combinedHeader = if (authHeader != null) "$authHeader, $newHeader" else newHeader

        // header() replaces every existing Authorization value with the single combined one.
        return request.newBuilder()
            .header("Authorization", combinedHeader)
            .build()
    }
}
