package com.zendelix.showcase.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.DetailedOoiList

/**
 * A list of whole contents: those of the ids of its `"ooi_data_source"` argument (an
 * [IdListDataSource]), as its view model loads them, in the rows of its adapter; without any it
 * shows its `"empty_view_configuration"`. With paging, it loads a page more when scrolled to the end.
 */
abstract class OoiListFragment : BaseFragment() {

    lateinit var ooiListView: RecyclerView
        private set

    var adapter: BaseItemAdapter<OoiDetailed>? = null
        private set

    private var shown = 0

    abstract fun onCreateAdapter(): BaseItemAdapter<OoiDetailed>

    abstract fun getViewModel(): DetailedOoiList<OoiDetailed>

    open fun isPagingEnabled(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_snippet_list, container, false)
        val itemAdapter = onCreateAdapter().also { adapter = it }
        ooiListView = view.findViewById<RecyclerView>(R.id.snippet_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = itemAdapter.recyclerAdapter
        }
        val loadingState = view.findViewById<LoadingStateView>(R.id.loading_state)
        val emptyState = arguments?.getSerializable("empty_view_configuration") as EmptyState?
        val ids = (arguments?.getSerializable("ooi_data_source") as? IdListDataSource)?.let { it.ids.take(it.total) }.orEmpty()
        val viewModel = getViewModel()
        fun load() {
            loadingState.setState(LoadingStateView.State.BUSY)
            viewModel.load(ids, if (isPagingEnabled()) shown + PAGE_SIZE else -1)
        }
        loadingState.setOnReloadClickListener { load() }
        viewModel.items.observe(viewLifecycleOwner) { items ->
            loadingState.setState(if (items == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
            shown = items?.size ?: shown
            itemAdapter.setItems(items.orEmpty())
            view.findViewById<View>(R.id.empty_state).isVisible = items?.isEmpty() == true
            view.findViewById<TextView>(R.id.empty_state_title).text = emptyState?.title ?: getString(com.zendelix.navigation.R.string.filter_noResults)
            view.findViewById<TextView>(R.id.empty_state_message).text = emptyState?.message
            view.findViewById<ImageView>(R.id.empty_state_image).setImageResource(emptyState?.image ?: R.drawable.search_empty)
        }
        if (isPagingEnabled()) ooiListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1) && shown in 1 until ids.size) load()
            }
        })
        load()
        return view
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
