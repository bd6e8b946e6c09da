/*
 * Names the filter search's query parameters and builds unchangeable filter queries from them.
 * FilterQueryX keeps its parameters in a map that holds the order they were set in. Its Builder
 * copies that map and lets callers set, remove or parse parameters from a query string. build()
 * copies the map again, so a built query never sees later builder calls. A query then leaves
 * either as an encoded query string or as parameters appended to a UriBuilder, both in that order.
 */
package com.zendelix.sdk.api.filter

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.utils.UriBuilder
import java.io.Serializable
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The parameters of the platform's filter search.
 */
class FilterQuery {
    enum class ParameterName(@JvmField val mRawValue: String) {
        QUERY("q"),
        REGIONS("regions"),
        START_INDEX("startIndex"),
        COUNT("count"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus"),
        QUANTITY_FORMAT("format"),
        BOUNDING_BOX("area"),
    }
}

/**
 * A filter search: its parameters by name, in the order they were set, round-tripping to a query
 * string.
 */
class FilterQueryX private constructor(val parameters: Map<String, String>) : Serializable {

    fun newBuilder() = Builder(parameters)

    fun asQueryString(): String =
        parameters.entries.joinToString("&") { (name, value) -> "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}" }

    fun appendAsParams(builder: UriBuilder): UriBuilder =
        builder.apply { parameters.forEach { (name, value) -> appendQueryParameter(name, value) } }

    override fun equals(other: Any?) = other is FilterQueryX && other.parameters == parameters

    override fun hashCode() = parameters.hashCode()

    class Builder(parameters: Map<String, String> = emptyMap()) {
        // Copied, so changes made through this builder never reach the query it came from.
        private val parameters = LinkedHashMap(parameters)

        /** Adds the parameters of a query string such as `type=tour&q=alm`. */
        fun fillFrom(queryString: String?) = apply {
            // Empty pieces, such as the one in `a=1&&b=2` or after a trailing `&`, are skipped. A
            // name that comes again overwrites the earlier value but keeps its first position.
            queryString?.split("&")?.filter { it.isNotEmpty() }?.forEach {
                val name = URLDecoder.decode(it.substringBefore("="), "UTF-8")
                // A piece with no '=' gets an empty value, so `q` gives q with the value "".
                parameters[name] = URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        }

        fun parameter(name: String, value: String) = apply { parameters[name] = value }

        fun remove(name: String) = apply { parameters.remove(name) }

        fun boundingBox(boundingBox: BoundingBox) = parameter(FilterQuery.ParameterName.BOUNDING_BOX.mRawValue, boundingBox.asQueryValue())

        fun build() = FilterQueryX(LinkedHashMap(parameters))
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
