/*
 * Reads the list's DataSource from the arguments on each access and takes its filter query, either
 * directly from a FilterDataSource or from a RepositoryDataSource's query. The query parameter
 * prefills the text field. Recent searches are listed below the field and rebuilt after clearing.
 * On apply, the old filter's other parameters are kept and only the text parameter is set or
 * removed. A source of the matching kind is then built, the search and filter are stored, the
 * listener is told, and the back stack is popped.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.search.RecentSearches
import com.zendelix.showcase.search.SearchFilterPreferences

/**
 * The filter of a list: a search text, with the recent searches to pick from. Applying it hands
 * the list its new data source, keeps the search among the recent ones and the filter as the
 * saved one, and closes the filter.
 */
class FilterModuleFragment : BaseFragment() {

    interface FilterModuleListener {
        fun onFilterDataSourceUpdated(fragment: FilterModuleFragment, updatedDataSource: DataSource)
    }

    @FragmentArgument
    private var listener: FilterModuleListener? = null

    /**
     * Read afresh from the arguments on every access; the cast throws if "data_source" is missing
     * or holds something else.
     */
    private val dataSource: DataSource
        get() = requireArguments().getSerializable("data_source") as DataSource

    /**
     * Only these two source kinds yield a filter. Any other kind gives null, so the field starts
     * empty and apply starts from an empty builder.
     */
    private val filterQuery: FilterQueryX?
        get() = when (val source = dataSource) {
            is FilterDataSource -> source.filterQuery
            is RepositoryDataSource -> source.query?.mFilterQuery
            else -> null
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_filter_module, container, false)
        val queryView = view.findViewById<EditText>(R.id.filter_query)
        queryView.setText(filterQuery?.parameters?.get(FilterQuery.ParameterName.QUERY.mRawValue))
        val recentSearches = RecentSearches.getInstance(requireContext())
        val recentList = view.findViewById<LinearLayout>(R.id.recent_searches)
        // Local, so both the first fill and the clear button rebuild the rows from the current
        // suggestions; removeAllViews first keeps rows from doubling.
        fun showRecent() {
            recentList.removeAllViews()
            recentSearches.getSuggestions().forEach { suggestion ->
                val row = inflater.inflate(R.layout.view_recent_search, recentList, false) as TextView
                row.text = suggestion.title
                // Tapping a recent search only fills the field; the user still has to press apply.
                row.setOnClickListener { queryView.setText(suggestion.title) }
                recentList.addView(row)
            }
        }
        showRecent()
        view.findViewById<View>(R.id.recent_searches_clear).setOnClickListener {
            recentSearches.clear()
            showRecent()
        }
        // The text is trimmed, so "  hut " applies as "hut" and whitespace alone applies as empty.
        view.findViewById<View>(R.id.filter_apply).setOnClickListener { apply(queryView.text.toString().trim()) }
        return view
    }

    private fun apply(text: String) {
        val name = FilterQuery.ParameterName.QUERY.mRawValue
        val builder = filterQuery?.newBuilder() ?: FilterQueryX.builder()
        // Empty text removes the query parameter rather than setting it to "", which lifts the
        // text filter while the old filter's other parameters stay.
        val query = (if (text.isEmpty()) builder.remove(name) else builder.parameter(name, text)).build()
        // Keeps the source kind for repositories: a RepositoryDataSource becomes a new one
        // wrapping the query, and every other kind becomes a FilterDataSource.
        val updated = if (dataSource is RepositoryDataSource) RepositoryDataSource(RepositoryDataSource.Query(query)) else FilterDataSource(query)
        // Recorded on every apply, including empty text, before the listener hears of the change.
        RecentSearches.getInstance(requireContext()).addSuggestion(Suggestion.query(text))
        SearchFilterPreferences.getInstance(requireContext()).saveFilter(query)
        listener?.onFilterDataSourceUpdated(this, updated)
        // Closes by popping the parent's back stack after the listener has the new source, so the
        // filter must have been added to that back stack.
        parentFragmentManager.popBackStack()
    }

    companion object {
        @JvmStatic
        fun newInstance(dataSource: DataSource) = FilterModuleFragment().apply {
            arguments = Bundle().apply { putSerializable("data_source", dataSource) }
        }
    }
}
