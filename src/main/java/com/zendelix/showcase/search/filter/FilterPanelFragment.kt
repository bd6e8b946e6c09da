package com.zendelix.showcase.search.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.overlays.ListResult
import com.zendelix.showcase.search.SearchFilterPreferences

/**
 * A row of the choices that narrow a list, and the button that opens the whole filter.
 * Choosing one keeps the search as the saved filter.
 */
class FilterPanelFragment : BaseFragment() {

    interface FilterPanelListener {
        fun onFilterSuggestionSelected(selectedItem: FilterItem)
        fun showFilterModule()
    }

    inner class FilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = mutableListOf<FilterItem>()

        fun reset() {
            items.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_filter_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.title
            holder.itemView.isSelected = (item as? BackendFilterItem)?.suggestion?.isActive == true
            holder.itemView.setOnClickListener { select(item) }
        }
    }

    @FragmentArgument
    private var listener: FilterPanelListener? = null

    private var dataSource: DataSource? = null

    val filterAdapter = FilterAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_filter_panel, container, false)
        view.findViewById<RecyclerView>(R.id.filter_items).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = filterAdapter
        }
        view.findViewById<View>(R.id.filter_button).setOnClickListener { listener?.showFilterModule() }
        return view
    }

    /** Shows the choices of the list's data source and the page it loaded. */
    fun update(dataSource: DataSource?, data: ListResult<OoiSnippet>) {
        this.dataSource = dataSource
        filterAdapter.items.clear()
        if (arguments?.getBoolean("local") != true) filterAdapter.items.addAll(data.suggestions.map(::BackendFilterItem))
        filterAdapter.notifyDataSetChanged()
    }

    private fun select(item: FilterItem) {
        (item.toDataSource(dataSource) as? FilterDataSource)?.filterQuery?.let { SearchFilterPreferences.getInstance(requireContext()).saveFilter(it) }
        listener?.onFilterSuggestionSelected(item)
    }

    companion object {
        @JvmStatic
        fun newInstance(local: Boolean, title: String): FilterPanelFragment =
            FilterPanelFragment().apply { arguments = Bundle().apply { putBoolean("local", local); putString("title", title) } }
    }
}
