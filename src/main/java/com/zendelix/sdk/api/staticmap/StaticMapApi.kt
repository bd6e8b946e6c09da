/*
 * Builds static map image URLs locally from the API server address, with no request sent. The
 * image id forms the path after staticmap, and the size goes out as query parameters, for example
 * `width=640&height=320`.
 */
package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.StaticMapModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.utils.UriBuilder

class StaticMapApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), StaticMapModule {

    /** "{map image host}staticmap/{id}?width=…&height=…": the map image host is the API server. */
    override fun imageUrl(image: StaticMapImage, width: Int, height: Int): String =
        UriBuilder(configuration.apiServer.value).appendPath("staticmap").appendPath(image.id)
            .appendQueryParameter("width", width.toString())
            .appendQueryParameter("height", height.toString())
            .build().toString()
}
