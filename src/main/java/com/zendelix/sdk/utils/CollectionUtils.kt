package com.zendelix.sdk.utils

object CollectionUtils {

    /**
     * The item as a list of one.
     */
    @JvmStatic
    fun <T> wrap(item: T): List<T> = listOf(item)
}
