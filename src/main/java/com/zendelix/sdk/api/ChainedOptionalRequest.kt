package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * Runs a request, then the request that `with` makes from its result (null when it failed).
 */
abstract class ChainedOptionalRequest<A, B>(private val request: BaseRequest<A>) : BaseRequest<B>(request.scope) {

    abstract fun with(result: A?): BaseRequest<B>

    override fun load(): B? = with(request.sync()).sync()
}
