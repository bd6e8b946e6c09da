/*
 * Wraps plain code, and runs of other requests, as BaseRequest objects tied to this module's oax,
 * so callers can treat them like any other request.
 */
package com.zendelix.sdk.api.util

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.UtilModule
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.Block

class UtilImpl(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), UtilModule {

    override fun <T> block(block: Block<T>): BaseRequest<T> = object : BaseRequest<T>(oax) {
        override fun load(): T? = block.get()
    }

    /**
     * Runs the requests one after the other and gives the results that came.
     */
    override fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>> = object : BaseRequest<List<T>>(oax) {
        // Each request's sync() runs in list order. Null results are dropped, so the list can be
        // shorter than the requests and its positions may not match them.
        override fun load(): List<T> = requests.mapNotNull { it.sync() }
    }
}
