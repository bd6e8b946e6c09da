package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.utils.UriBuilder

/**
 * A block of the avalanche reports: count reports from startIndex (count -1: all), of the regions
 * in the area if one is given.
 */
class AvalancheReportQuery @JvmOverloads constructor(val count: Int = -1, val startIndex: Int = 0, val area: BoundingBox? = null) {

    fun newBlockQuery(count: Int, startIndex: Int) = AvalancheReportQuery(count, startIndex, area)

    fun appendAsParams(builder: UriBuilder): UriBuilder = builder
        .appendQueryParameter("count", count.toString())
        .appendQueryParameter("startIndex", startIndex.toString())
        .appendQueryParameter("area", area?.asQueryValue())
}
