/*
 * Loads category trees for one or more OOI types with a single GET on category/tree, asking for
 * the unpruned tree and sending all types as one comma-separated parameter. The single-type loader
 * delegates to the list loader. Every network request carries a cache tag built from the requested
 * types.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CategoryModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

class CategoryApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, null)
    }

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        // Wraps the list loader's request for a one-element list so that only the single tree is
        // returned.
        return RequestFactory.createSingleResultRequest(loadTrees(listOf(type), cachingOptions))
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, null)
    }

    override fun loadTrees(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // An empty type list yields an already-finished empty result, and no request is made.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // Options passed by the caller take precedence over the defaults. In both cases the tag
        // below is set on a builder, not on the options object itself.
        val optionsBuilder
            = cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder()

        // The tag is the class name, a colon and the raw type values in list order. For two types
        // with raw values a and b this gives "com.zendelix.sdk.api.category.CategoryApi:a,b".
        // Because order matters, the list [b, a] produces a different tag.
        val cachedRequestTag = this::class.java.name + ":" + UriBuilder.joinTokens(",", types) { it.mRawValue }

        return createBaseRequest(
            request = createCategoryRequest(types),
            typeReference = object : TypeReference<Response<CategoryTree, CategoryTree>>() {},
            cachingOptions = optionsBuilder.tag(cachedRequestTag).build()
        )
    }

    private fun createCategoryRequest(types: List<OoiType>): Request {

        val urlBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter("pruned", "false")
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(urlBuilder)
    }

    /**
     * Trees may be served up to 86400 seconds stale and are refreshed under the UPDATE_BACKGROUND
     * policy. A new options object is built on each access.
     */
    override val defaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(86400) // 24 hours
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()
        }
}
