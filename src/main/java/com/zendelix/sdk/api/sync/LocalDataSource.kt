package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX

/**
 * The local repositories' side of a client's requests, bound to the client that uses it.
 */
abstract class LocalDataSource {
    var oa: OAX? = null
        private set

    fun setOA(oa: OAX) {
        this.oa = oa
    }
}
