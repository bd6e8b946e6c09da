package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * A request whose result is already known.
 */
class ResultRequest<T>(private val result: T?) : BaseRequest<T>() {
    override fun load(): T? = result
}
