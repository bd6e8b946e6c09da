package com.zendelix.showcase.trackrecorder.cards

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/**
 * A card of the recorder screen, shown anew with each statistics update of the recording.
 */
interface DataCollectorCard {
    fun update(oax: OAX, requests: GlideRequests, formatter: DateFormatHelper, data: DataCollectorBundle)
}
