package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.utils.UriBuilder

/**
 * A block of the avalanche reports: count reports from startIndex (count -1: all).
 */
class AvalancheReportQuery @JvmOverloads constructor(val count: Int = -1, val startIndex: Int = 0) {

    fun newBlockQuery(count: Int, startIndex: Int) = AvalancheReportQuery(count, startIndex)

    fun appendAsParams(builder: UriBuilder): UriBuilder = builder
        .appendQueryParameter("count", count.toString())
        .appendQueryParameter("startIndex", startIndex.toString())
}
