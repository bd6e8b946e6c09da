/*
 * Holds the one Jackson mapper that the API code shares for parsing answers and writing JSON
 * bodies.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object ObjectMappers {
    /**
     * Fields in an answer that no property matches are ignored instead of failing the parse.
     */
    private val sharedValidatingMapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    @JvmStatic
    fun getSharedValidatingMapper(): ObjectMapper = sharedValidatingMapper
}
