package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdDataListResponse
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ResultRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * Pages whose id answers carry their items too: the items are kept from the ids' answer and handed
 * out for those ids, with no second request.
 */
class IdDataProvider<T>(private val idProvider: Pager.IdProvider<T>) : Pager.IdProvider<T>, Pager.DataProvider<T> {

    private val items = ConcurrentHashMap<String, T>()

    override fun provideRequest(count: Int, startIndex: Int): BaseRequest<out IdListResponse?> {
        val request = idProvider.provideRequest(count, startIndex)
        return object : BaseRequest<IdListResponse>(request.scope) {
            override fun load(): IdListResponse? = request.sync()?.also { response ->
                @Suppress("UNCHECKED_CAST")
                (response as? IdDataListResponse<T>)?.let { items.putAll(it.ids.zip(it.data)) }
            }
        }
    }

    override fun provideRequest(ids: List<String>?): BaseRequest<List<T>> =
        ResultRequest(ids.orEmpty().mapNotNull { items[it] })
}
