package com.zendelix.sdk

import com.zendelix.sdk.paging.Pager

/**
 * Loads its items page by page through the pagers it hands out; count caps the total (-1: no cap).
 */
class PageableRequest<T>(
    private val count: Int,
    private val idProvider: Pager.IdProvider<*>,
    private val dataProvider: Pager.DataProvider<T>
) {
    fun pager(pageSize: Int): Pager<T> = Pager(idProvider, dataProvider, pageSize, count)
}
