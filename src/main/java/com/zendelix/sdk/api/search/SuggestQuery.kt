/*
 * Holds which suggestion types to ask for and an optional point to look around. The point is kept
 * as a two-element array, latitude then longitude, and location builds a new ApiLocation from it
 * on each read.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.Suggestion
import java.io.Serializable

/**
 * What suggestions to look for: their types, and the place to look around, if any.
 */
class SuggestQuery private constructor(val types: Set<Suggestion.Type>, private val point: DoubleArray?) : Serializable {

    val location: ApiLocation?
        get() = point?.let { ApiLocation(it[0], it[1]) }

    class Builder {
        /**
         * By default, every suggestion type is asked for.
         */
        private var types: Set<Suggestion.Type> = Suggestion.Type.values().toSet()
        private var point: DoubleArray? = null

        /**
         * Copied, so later changes to a mutable set passed in do not reach the query.
         */
        fun types(types: Set<Suggestion.Type>) = apply { this.types = types.toSet() }
        fun location(latitude: Double, longitude: Double) = apply { point = doubleArrayOf(latitude, longitude) }
        fun build() = SuggestQuery(types, point)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
