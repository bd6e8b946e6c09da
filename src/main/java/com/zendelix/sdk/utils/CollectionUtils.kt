package com.zendelix.sdk.utils

object CollectionUtils {

    /**
     * The item as a list of one.
     */
    @JvmStatic
    fun <T> wrap(item: T): List<T> = listOf(item)

    /**
     * A copy of the list that later changes to it don't reach; empty for null.
     */
    @JvmStatic
    fun <T> safeCopy(list: List<T>?): List<T> = list?.toList() ?: emptyList()
}
