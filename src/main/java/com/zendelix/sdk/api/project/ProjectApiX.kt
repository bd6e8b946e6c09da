/*
 * Gives the project's portal page URLs and loads its map configuration and page widgets from the
 * API. Both loads are GET requests parsed by the shared validating mapper. Both also pass the
 * caller's caching options on to the request.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.map.MapConfiguration

class ProjectApiX(
    oa: OAX,
    configuration: Configuration,
    private val localDataSource: LocalProjectDataSource
) : BaseApiX(oa, configuration), ProjectModuleX {

    /**
     * Built locally from the base URI and the page's path, so no request is made.
     */
    override fun portalPageUrl(page: ProjectModuleX.PortalPage): String =
        getBaseUriBuilder().appendPath("portal").appendPath(page.path).build().toString()

    override fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration> =
        createParsedRequest(createHttpGet(getBaseUriBuilder().appendPath("map").appendPath("configuration")), cachingOptions) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, MapConfiguration::class.java)
        }

    override fun loadPageWidgets(cachingOptions: CachingOptions?): BaseRequest<List<PageWidgetItem>> =
        createParsedRequest(createHttpGet(getBaseUriBuilder().appendPath("pagewidgets")), cachingOptions) {
            // Widgets that the mapper reads as null are dropped, so an answer with entries [w1,
            // null, w2] gives [w1, w2].
            ObjectMappers.getSharedValidatingMapper().readValue(it, object : TypeReference<Response<PageWidgetItem?, PageWidgetItem?>>() {}).contents.filterNotNull()
        }
}
