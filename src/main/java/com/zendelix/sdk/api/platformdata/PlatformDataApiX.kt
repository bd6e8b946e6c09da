/*
 * Builds the URL of an icon-font image and loads the platform's favoured sports as category trees.
 * The icon URL is put together locally from the API server address, with no request sent. The
 * colour loses its alpha byte and is written as six upper-case hex digits, so 0xFF3366CC gives
 * `color=3366CC`.
 */
package com.zendelix.sdk.api.platformdata

import com.zendelix.sdk.PlatformDataModuleX
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.utils.UriBuilder
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.objects.category.CategoryTree

class PlatformDataApiX(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), PlatformDataModuleX {

    /** "{image host}icon/{name}?color=RRGGBB&density=…": the image host is the API server. */
    override fun iconFontIconUrl(query: IconFontIconQuery): String =
        UriBuilder(configuration.apiServer.value).appendPath("icon").appendPath(query.name.orEmpty())
            .appendQueryParameter("color", String.format("%06X", query.color and 0xFFFFFF))
            .appendQueryParameter("density", query.densityString)
            .build().toString()

    /**
     * The sports come as the contents of a Response wrapper whose two type arguments are both
     * CategoryTree, and the base request gives them as a list.
     */
    override fun loadFavoredSports(): BaseRequest<List<CategoryTree>> = createBaseRequest(
        createHttpGet(getBaseUriBuilder().appendPath("platform").appendPath("favoredsports")),
        object : TypeReference<Response<CategoryTree, CategoryTree>>() {},
        null
    )
}
