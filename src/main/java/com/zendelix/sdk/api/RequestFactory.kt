package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform

object RequestFactory {

    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> =
        request.transform { list: List<T>? -> list?.firstOrNull() }

    @JvmStatic
    fun <T> createResultRequest(result: T?): BaseRequest<T> = ResultRequest(result)

    /**
     * Pages whose ids come from one request and whose items from another made from those ids.
     */
    @JvmStatic
    fun <T> createChainedPagerRequest(
        count: Int,
        chainedRequestProvider: Pager.DataProvider<T>,
        idsResultRequestProvider: Pager.IdProvider<IdListResponse>
    ): PageableRequest<T> = PageableRequest(count, idsResultRequestProvider, chainedRequestProvider)

    /**
     * Pages whose ids come with their items.
     */
    @JvmStatic
    fun <T> createPagerRequest(count: Int, dataProvider: IdDataProvider<T>): PageableRequest<T> =
        PageableRequest(count, dataProvider, dataProvider)
}
