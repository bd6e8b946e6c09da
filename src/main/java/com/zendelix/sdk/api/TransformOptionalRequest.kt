package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * Runs a request and turns its result (null when it failed) into another.
 */
abstract class TransformOptionalRequest<A, B>(private val request: BaseRequest<A>) : BaseRequest<B>(request.scope) {

    abstract fun to(result: A?): B?

    override fun load(): B? = to(request.sync())
}
