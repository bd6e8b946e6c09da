/*
 * Puts a chain of request transformers in front of another request delegate. Each transformer gets
 * the client and the previous transformer's output. The last result is then executed with the
 * caching options unchanged.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import okhttp3.Request

/**
 * Hands each request, changed by the transformers in their order, on to the wrapped delegate.
 */
class WrapAndTransformRequestDelegate(
    private val delegate: RequestDelegate,
    private val transformers: List<RequestTransformer>
) : OARequestDelegate() {

    fun interface RequestTransformer {
        fun transform(oa: OAX, request: Request): Request
    }

    override fun execute(request: Request, cachingOptions: CachingOptions?): String? {
        val client = oa
        // With no client set, no transformer runs and the request goes on as it is. With
        // transformers [A, B], the delegate gets B(A(request)).
        val transformed = if (client == null) request else transformers.fold(request) { current, transformer ->
            transformer.transform(client, current)
        }
        return delegate.execute(transformed, cachingOptions)
    }
}
