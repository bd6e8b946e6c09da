package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import okhttp3.Request

/**
 * Adds the device's last known location as `rloc=lat,lon` to the matching requests, so that the
 * server ranks their results by distance.
 */
class RLocRequestTransformer(
    private val requestMatcher: RequestMatcher,
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) return request
        val location = oa.configuration.locationDataSource?.lastLocation ?: return request
        val url = request.url.newBuilder()
            .setQueryParameter("rloc", "${location.latitude},${location.longitude}")
            .build()
        return request.newBuilder().url(url).build()
    }
}
