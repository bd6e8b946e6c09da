package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.VerboseActionListener

/**
 * Smallest compiling stand-in for the quick facts module (its first-commit file is still pending
 * for its own helper); it shows nothing.
 */
class OoiQuickFactsAndLabelsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), DetailsModule {
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, detailed: OoiDetailed) {}

    override fun setListener(listener: VerboseActionListener) {}
}
