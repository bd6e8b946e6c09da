package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/**
 * A request delegate that needs the client it serves; the client binds itself when it is made.
 */
abstract class OARequestDelegate : RequestDelegate {
    protected var oa: OAX? = null
        private set

    fun setOA(oa: OAX) {
        this.oa = oa
    }
}
