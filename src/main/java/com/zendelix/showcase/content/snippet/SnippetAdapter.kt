/*
 * Shows snippets in a RecyclerView, with a row view for each snippet type. The items list is not
 * copied, so its owner must notify the adapter after changing it. Selection is read through a
 * callback on each bind, and binding the last row asks the owner for more.
 */
package com.zendelix.showcase.content.snippet

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.snippet.views.BaseSnippetView

/**
 * The rows of a snippet list, each in the row view of its snippet's type. Binding the last row
 * asks for the next page.
 */
class SnippetAdapter(
    private val oax: OAX,
    private val glideRequests: GlideRequests,
    private val formatter: DateFormatHelper,
    private val items: List<OoiSnippet>,
    private val selectedId: () -> String?,
    private val onClick: (OoiSnippet) -> Unit,
    private val onLastItemBound: () -> Unit,
    private val listener: SnippetListener? = null,
) : RecyclerView.Adapter<SnippetAdapter.ViewHolder>() {

    class ViewHolder(val snippetView: BaseSnippetView) : RecyclerView.ViewHolder(snippetView.contentView)

    fun getSnippet(position: Int): OoiSnippet? = items.getOrNull(position)

    override fun getItemCount() = items.size

    /**
     * onCreateViewHolder turns the ordinal back into the type, so holders are reused only within
     * one type.
     */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(BaseSnippetView.create(parent, OoiType.entries[viewType]))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val snippet = items[position]
        holder.snippetView.bind(oax, glideRequests, formatter, snippet)
        holder.itemView.isSelected = snippet.id == selectedId()
        // This is set on every bind, because a recycled holder would otherwise report its old
        // snippet.
        holder.itemView.setOnClickListener { onClick(snippet) }
        holder.snippetView.setListener(listener)
        // For example, with 50 items, binding row 49 calls this. Rebinding that row calls it
        // again, so the callback must guard against repeated loads.
        if (position == items.size - 1) onLastItemBound()
    }
}
