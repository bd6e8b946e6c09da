package com.zendelix.showcase.content.verbose.views

import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseActionListener

/**
 * A module of a detail page: shows its part of the content and reports actions to the listener.
 */
interface DetailsModule {
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed)

    fun setListener(listener: VerboseActionListener)
}
