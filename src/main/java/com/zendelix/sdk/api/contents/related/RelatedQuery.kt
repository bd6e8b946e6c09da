/*
 * Describes which related entries of one content to request and how to sort them; the builder
 * collects types in call order and freezes them on build.
 */
package com.zendelix.sdk.api.contents.related

import java.io.Serializable

/**
 * Asks for the contents related to one content: its conditions, questions or comments, newest
 * first when sorted by creation.
 */
class RelatedQuery private constructor(val id: String?, val types: List<Type>, val sortBy: SortBy?) : Serializable {

    enum class Type(val rawValue: String) { CONDITIONS("conditions"), QUESTIONS("questions"), COMMENTS("comments") }

    enum class SortBy(val rawValue: String) { CREATED_AT("createdAt") }

    class Builder {
        private var id: String? = null
        private val types = mutableListOf<Type>()
        private var sortBy: SortBy? = null

        fun id(id: String?) = apply { this.id = id }
        /**
         * Types are added rather than replaced, and duplicates are kept.
         */
        fun types(vararg types: Type) = apply { this.types.addAll(types) }
        fun type(type: Type) = types(type)
        fun sortBy(sortBy: SortBy) = apply { this.sortBy = sortBy }
        /**
         * toList copies the types, so later builder calls leave queries already built unchanged.
         */
        fun build() = RelatedQuery(id, types.toList(), sortBy)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
