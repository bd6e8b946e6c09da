package com.zendelix.showcase.content.snippet.views

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A row of a snippet list.
 */
abstract class BaseSnippetView(val contentView: ConstraintLayout) {

    protected val mContext = contentView.context

    protected val titleView: TextView = contentView.findViewById(R.id.snippet_title)

    open fun bind(oax: OAX, glideRequests: GlideRequests, formatter: DateFormatHelper, snippet: OoiSnippet) {
        titleView.text = snippet.title
    }

    private class DefaultSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView)

    companion object {
        @JvmStatic
        fun create(parent: ViewGroup, type: OoiType): BaseSnippetView =
            DefaultSnippetView(LayoutInflater.from(parent.context).inflate(R.layout.view_snippet, parent, false) as ConstraintLayout)
    }
}
