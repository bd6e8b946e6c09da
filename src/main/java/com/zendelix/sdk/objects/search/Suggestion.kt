package com.zendelix.sdk.objects.search

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * A search the user made: the text and what kind of search it was.
 */
class Suggestion(val title: String = "", val type: Type = Type.QUERY) {
    enum class Type { QUERY, LOCATION, OOI }

    @get:JsonIgnore
    val isValid: Boolean
        get() = title.isNotBlank()
}
