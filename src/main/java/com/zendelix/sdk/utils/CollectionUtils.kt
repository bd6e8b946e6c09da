package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.IdObject

object CollectionUtils {

    /**
     * The item as a list of one.
     */
    @JvmStatic
    fun <T> wrap(item: T): List<T> = listOf(item)

    /**
     * The item as a set of one; empty for null.
     */
    @JvmStatic
    fun <T> wrapInSet(item: T?): Set<T> = setOfNotNull(item)

    /**
     * The ids of the objects in the list (texts count as ids themselves); empty for null.
     */
    @JvmStatic
    fun asIdList(list: List<*>?): List<String> = list.orEmpty().mapNotNull {
        when (it) {
            is IdObject -> it.id
            is String -> it
            else -> null
        }
    }

    /**
     * A copy of the list that later changes to it don't reach; empty for null.
     */
    @JvmStatic
    fun <T> safeCopy(list: List<T>?): List<T> = list?.toList() ?: emptyList()

    /** The item alone in a set; an empty set for null. */
    @JvmStatic
    fun wrapInSet(item: String?): Set<String> = setOfNotNull(item)
}
