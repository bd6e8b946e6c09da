package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse

/**
 * Loads items page by page: each page asks the id provider for the next block of ids, then the
 * data provider for their items. count caps the total (-1: no cap).
 */
class Pager<T>(
    private val idProvider: IdProvider<*>,
    private val dataProvider: DataProvider<T>,
    private val pageSize: Int,
    private val count: Int
) {
    fun interface IdProvider<T> {
        fun provideRequest(count: Int, startIndex: Int): BaseRequest<out IdListResponse?>
    }

    fun interface DataProvider<T> {
        fun provideRequest(ids: List<String>?): BaseRequest<List<T>>
    }

    private var startIndex = 0

    /**
     * The items loaded so far.
     */
    val items = mutableListOf<T>()

    @Volatile
    var hasNextPage = true
        private set

    /**
     * The next page's items; null when loading failed, and the same page can be asked for again.
     */
    fun nextPage(): BaseRequest<List<T>> = object : BaseRequest<List<T>>() {
        override fun load(): List<T>? = synchronized(this@Pager) { loadNextPage() }
    }

    private fun loadNextPage(): List<T>? {
        val blockSize = if (count < 0) pageSize else minOf(pageSize, count - startIndex)
        if (!hasNextPage || blockSize <= 0) {
            hasNextPage = false
            return emptyList()
        }
        val ids = idProvider.provideRequest(blockSize, startIndex).sync()?.ids ?: return null
        val page = if (ids.isEmpty()) emptyList() else dataProvider.provideRequest(ids).sync() ?: return null
        startIndex += ids.size
        hasNextPage = ids.size == blockSize && (count < 0 || startIndex < count)
        items.addAll(page)
        return page
    }
}
