package com.zendelix.showcase.content

import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A row that shows a whole content.
 */
interface OoiItemBinder {
    fun bind(oax: OAX?, glide: GlideRequests?, dateFormatHelper: DateFormatHelper?, detailed: OoiDetailed)
}
