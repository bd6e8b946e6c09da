/*
 * Persists one search filter as a query string in a private SharedPreferences file and rebuilds it
 * on request. saveFilter strips a fixed set of parameters from a new builder and stores the rest,
 * and getFilter later feeds that string to a fresh FilterQueryX builder.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

class SearchFilterPreferences(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)

    fun getFilter(): FilterQueryX = FilterQueryX.builder().fillFrom(preferences.getString("filter_query", null)).build()

    fun saveFilter(value: FilterQueryX) {
        // Parameters named here are removed before saving, so a restored filter never contains
        // them.
        val doNotSave = listOf(FilterQuery.ParameterName.START_INDEX.mRawValue, FilterQuery.ParameterName.COUNT.mRawValue, FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue,
                FilterQuery.ParameterName.QUERY.mRawValue, FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue, FilterQuery.ParameterName.BOUNDING_BOX.mRawValue,
                SearchQuery.ParameterName.SUGGEST_TYPE.mRawValue)

        // Each save overwrites the single "filter_query" entry.
        preferences.edit().putString("filter_query", value.newBuilder().apply {
            doNotSave.forEach { remove(it) }
        }.build().asQueryString()).apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): SearchFilterPreferences {
            return SearchFilterPreferences(context)
        }
    }
}
