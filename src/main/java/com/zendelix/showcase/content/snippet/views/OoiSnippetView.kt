package com.zendelix.showcase.content.snippet.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A whole content shown as its snippet row. Mode 2, the only one offered, is the row with its
 * picture on top, over which the row's `image_overlay` lies.
 */
class OoiSnippetView(context: Context, mode: Int) : FrameLayout(context) {

    private val snippetView: BaseSnippetView

    init {
        require(mode == 2) { "no snippet view mode $mode" }
        val content = LayoutInflater.from(context).inflate(R.layout.snippet_row_media, this, false) as ConstraintLayout
        addView(content)
        snippetView = DefaultSnippetView(content)
    }

    fun bind(oax: OAX?, glide: GlideRequests?, dateFormatHelper: DateFormatHelper?, detailed: OoiDetailed) {
        snippetView.bind(oax ?: OAX(context), glide ?: OAGlide.with(this), dateFormatHelper ?: DateFormatHelper.getFormatter(context), detailed.asSnippet())
    }
}
