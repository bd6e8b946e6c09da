package com.zendelix.sdk.api.routing

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class RoutingApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), RoutingModule {

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> =
        createParsedRequest(createHttpGet(getBaseUriBuilder().appendPath("routing").appendPath("tree").appendQueryParameter("type", type.mRawValue)), null) {
            ObjectMappers.getSharedValidatingMapper().readValue(it, CategoryTree::class.java)
        }
}
