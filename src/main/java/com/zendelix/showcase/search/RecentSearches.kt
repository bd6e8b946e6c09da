/*
 * Keeps a history of search suggestions in a private SharedPreferences file, one entry per
 * suggestion, keyed by insertion time in milliseconds with the suggestion's JSON as the value.
 * addSuggestion writes an entry and then prunes the file. loadTimestampedEntries keeps the ten
 * newest distinct JSON values and deletes everything else, and loadSuggestions parses what remains
 * into a list cached on the instance. getInstance builds a new object on each call, so the cache
 * belongs to one instance while the stored entries are shared.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.navigation.R
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.search.Suggestion
import java.io.IOException

class RecentSearches private constructor(private val context: Context) {

    private var cachedSuggestions: List<Suggestion>? = null

    private val preferences: SharedPreferences = context.getSharedPreferences("recent_search_preferences", Context.MODE_PRIVATE)
    private val objectMapper: ObjectMapper = ObjectMappers.getSharedValidatingMapper()

    /**
     * Filtering runs on the cached or freshly loaded list, which is ordered newest first. The
     * query match is a case-sensitive substring test on the title, and the limit is applied last,
     * so limit 3 with a query returns the three newest matches.
     */
    fun getSuggestions(limit: Int = 10, query: String? = null, type: Suggestion.Type? = null): List<Suggestion> {
        var suggestions: List<Suggestion> = cachedSuggestions ?: loadSuggestions()

        query?.let {
            suggestions = suggestions.filter { it.title.contains(query) }
        }

        type?.let {
            suggestions = suggestions.filter { suggestion -> suggestion.type == it }
        }

        return suggestions.take(limit)
    }

    fun addSuggestion(suggestion: Suggestion?) {
        // Null or invalid suggestions are ignored, as are suggestions whose title equals the
        // current-location string.
        if (suggestion != null && suggestion.isValid && suggestion.title != context.getString(R.string.current_location)) {
            val node: ObjectNode?

            try {
                node = objectMapper.convertValue(suggestion, ObjectNode::class.java)
                val json = objectMapper.writeValueAsString(node)

                // A second suggestion added within the same millisecond overwrites the first under
                // that key.
                preferences.edit().putString(System.currentTimeMillis().toString(), json).apply()

                // Prune stored entries and invalidate the cache
                loadTimestampedEntries()
                // Clearing the cache makes the next getSuggestions reload from the pruned
                // preferences.
                cachedSuggestions = null

            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                // convertValue wraps its failures in IllegalArgumentException
                e.printStackTrace()
            }
        }
    }

    fun clear() {
        preferences.edit().clear().apply()
        cachedSuggestions = null
    }

    private fun loadTimestampedEntries(): Map<String, Long> {
        val keys = preferences.all.keys

        val timestamps = mutableListOf<Long>()
        val obsoleteEntries = mutableListOf<String>()

        for (key in keys) {
            // Keys that do not parse as a Long cannot be timestamped entries and are queued for
            // removal.
            val timestamp = key.toLongOrNull()
            if (timestamp != null) {
                timestamps.add(timestamp)
            } else {
                obsoleteEntries.add(key)
            }
        }

        // Sort the timestamps in descending order (newest first)
        timestamps.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })

        // Get the 10 newest, unique entries
        var count = 0
        // Timestamps are walked newest first. distinctBy keeps the newest copy of duplicate JSON,
        // takeWhile keeps at most ten, and toMap keys by JSON while keeping that order. With
        // twelve entries where two hold the same JSON, eleven distinct remain and ten are kept;
        // the older duplicate and the eleventh entry are deleted.
        val latestEntries = timestamps
                .mapNotNull { timestamp ->
                    preferences.getString(timestamp.toString(), null)?.let { suggest ->
                        suggest to timestamp
                    }
                }
                .distinctBy { (suggest, _) -> suggest }
                .takeWhile { (_, _) ->
                    count++ < 10
                }
                .toMap()

        // Every timestamp whose entry was not kept is removed, covering older duplicates and
        // anything beyond the ten newest.
        obsoleteEntries.addAll(timestamps.filterNot { latestEntries.values.contains(it) }.map { it.toString() })

        removeEntries(obsoleteEntries)

        return latestEntries
    }

    private fun loadSuggestions(): List<Suggestion> {
        val timestampedEntries = loadTimestampedEntries()
        val validEntries = mutableListOf<Suggestion>()
        val obsoleteEntries = mutableListOf<String>()

        // Map keys are the JSON strings and values are the timestamps, so a string that fails to
        // parse is removed through its timestamp key.
        timestampedEntries.entries.forEach { (key, value) ->
            try {
                validEntries.add(objectMapper.readValue(key, Suggestion::class.java))
            } catch (exception: IOException) {
                obsoleteEntries.add(value.toString())
            }
        }

        removeEntries(obsoleteEntries)

        cachedSuggestions = validEntries
        return validEntries
    }

    private fun removeEntries(entries: List<String>) {
        preferences.edit().apply {
            entries.forEach {
                remove(it)
            }
            apply()
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): RecentSearches {
            return RecentSearches(context)
        }
    }
}
