package com.zendelix.sdk.api

/**
 * The server's answer: `{"contents": [...]}`.
 */
class Response<T, U>(val contents: List<T> = emptyList())

/**
 * An answer that lists ids: `{"ids": [...]}`.
 */
open class IdListResponse(val ids: List<String> = emptyList())

/**
 * Ids that come with their items.
 */
class IdDataListResponse<T>(ids: List<String>, val data: List<T>) : IdListResponse(ids)
