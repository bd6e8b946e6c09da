package com.zendelix.showcase.content.snippet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.sync.Repository
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.architecture.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.RelatedDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.overlays.ListResult
import com.zendelix.showcase.support.MembershipGuard
import com.zendelix.showcase.support.OaxFragment

/**
 * A list of snippets that its data source loads page by page. It tells its parent of each page
 * and of taps on a row; a tapped row can be marked as selected.
 */
class SnippetListFragment : OaxFragment(), com.zendelix.showcase.content.snippet.SnippetListener {

    enum class Action { CHALLENGE_SIGNUP }

    interface PagerListener {
        fun onPagerDataLoaded(fragment: SnippetListFragment, data: ListResult<OoiSnippet>)
    }

    interface SnippetListener {
        fun onSnippetItemSelected(fragment: SnippetListFragment, item: OoiSnippet) {}
        fun onSnippetActionItemClicked(fragment: SnippetListFragment, actionMode: ActionMode, item: MenuItem): Boolean = false
        fun onActionModeStarted(mode: ActionMode) {}
        fun onActionModeFinished(mode: ActionMode) {}

        /** Each page the list has loaded, with all its items so far. */
        fun onSnippetsLoaded(fragment: SnippetListFragment?, ooiListResult: ListResult<OoiSnippet?>?) {}
    }

    /**
     * Told of a tap on a row.
     */
    interface SnippetClickListener {
        fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet)
    }

    /**
     * The arguments of a list: where its items come from and what it shows without any.
     */
    class SnippetListBuilder(var dataSource: DataSource? = null, private var emptyState: EmptyState? = null) {
        private var maxItems = -1
        private var scrollingEnabled = true

        fun query(query: RelatedQuery) = withDataSource(RelatedDataSource(query))

        /** The contents of the first count of the ids. */
        fun ids(ids: List<String>, count: Int) = withDataSource(IdListDataSource(ids, count))

        fun emptyState(emptyState: EmptyState) = setEmptyState(emptyState)

        /** Shows at most this many items, and loads no more. */
        fun maxItems(maxItems: Int) = apply { this.maxItems = maxItems }

        /** Without scrolling the list shows all its rows inside the page that scrolls around it. */
        fun scrollingEnabled(enabled: Boolean) = apply { scrollingEnabled = enabled }

        /** The list has no pull-to-refresh of its own, so only false fits it. */
        fun pullToRefreshEnabled(enabled: Boolean) = apply { check(!enabled) { "the list has no pull-to-refresh" } }

        /** The list shows one style of row, its default (1); no other is offered. */
        fun displayStyle(style: Int) = apply { require(style == 1) { "no display style $style" } }

        fun build() = createFragment() as SnippetListFragment

        fun withFilter(filterQuery: FilterQueryX) = withDataSource(FilterDataSource(filterQuery))

        fun withDataSource(dataSource: DataSource) = apply { this.dataSource = dataSource }

        private var menuIds: IntArray? = null

        /** The menus of the list's items (kept under "snippet_list_menu_ids"). */
        fun menuIds(menuIds: IntArray) = apply { this.menuIds = menuIds }

        fun setEmptyState(emptyState: EmptyState) = apply { this.emptyState = emptyState }

        private var itemsClickable = true
        private var nestedScrolling = true
        private var orientation = RecyclerView.VERTICAL

        /** The contents with these ids, in this order. */
        fun ids(ids: List<String>) = withDataSource(IdListDataSource(ids))

        /** The list has no pull-to-refresh; it reloads from its loading state's reload button. */
        fun swipeToRefresh(enabled: Boolean) = this

        /** The list shows no ads. */
        fun enableAds(enabled: Boolean) = this

        fun nestedScrolling(enabled: Boolean) = apply { nestedScrolling = enabled }

        /** Whether a tap on a row tells the parent; the second flag (long taps) has no use here. */
        fun itemsClickable(clickable: Boolean, longClickable: Boolean) = apply { itemsClickable = clickable }

        fun orientation(orientation: Int) = apply { this.orientation = orientation }

        /** The list has one style of row; every mode shows it. */
        fun mode(mode: Int) = this

        private var columns = 1

        /** The rows side by side in this many columns. */
        fun columns(columns: Int) = apply { this.columns = columns }

        /** Rows keep their one layout and size, whether streamed or fitted. */
        fun options(streamItems: Boolean, autoFit: Boolean) = this

        private var backgroundColorRes = 0

        fun backgroundColorRes(@androidx.annotation.ColorRes color: Int) = apply { backgroundColorRes = color }

        /** The items have no menus. */
        fun dropActionMenus() = apply { menuIds = null }

        /** The contents of the user's list with the local id, in its order. */
        fun basketId(localId: String) = withDataSource(com.zendelix.showcase.content.snippet.datasource.BasketDataSource(localId))

        /** The user's own contents that the query selects. */
        fun repositoryQuery(query: com.zendelix.sdk.api.sync.query.OoiRepositoryQuery) = withDataSource(com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource(query))

        private var pageSize = PAGE_SIZE

        /** The user's own contents that the query selects, loaded pageSize at a time. */
        fun query(query: com.zendelix.sdk.api.sync.query.OoiRepositoryQuery, pageSize: Int = PAGE_SIZE) =
            repositoryQuery(query).also { this.pageSize = pageSize }

        fun pageSize(pageSize: Int) = apply { this.pageSize = pageSize }

        fun toBundle() = Bundle().apply {
            putSerializable("snippet_list_data_source", dataSource)
            putSerializable("snippet_list_empty_state", emptyState)
            putIntArray("snippet_list_menu_ids", menuIds)
            putBoolean("snippet_list_clickable", itemsClickable)
            putBoolean("snippet_list_nested_scrolling", nestedScrolling)
            putInt("snippet_list_orientation", orientation)
            putInt("snippet_list_max_items", maxItems)
            putBoolean("snippet_list_scrolling", scrollingEnabled)
            putInt("snippet_list_background_color", backgroundColorRes)
            putInt("snippet_list_page_size", pageSize)
            putInt("snippet_list_columns", columns)
        }

        fun createFragment(): Fragment = SnippetListFragment().apply { arguments = toBundle() }

        fun build(itemsClickable: Boolean, nestedScrolling: Boolean): Fragment =
            itemsClickable(itemsClickable, false).nestedScrolling(nestedScrolling).createFragment()
    }

    @FragmentArgument
    private var pagerListener: PagerListener? = null

    @FragmentArgument
    private var snippetListener: SnippetListener? = null

    @FragmentArgument
    private var snippetClickListener: SnippetClickListener? = null

    private val items = mutableListOf<OoiSnippet>()
    private var totalCount = 0
    private var loading = false
    private var selectedId: String? = null
    private var generation = 0
    private var adapter: SnippetAdapter? = null
    private var loadingStateView: LoadingStateView? = null
    private var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_snippet_list, container, false)
        adapter = SnippetAdapter(oa, OAGlide.with(this), DateFormatHelper.getFormatter(requireContext()), items, { selectedId },
            { snippet -> onSnippetClick(snippet) }, { if (items.size < minOf(totalCount, maxItems())) loadPage() }, this)
        view.findViewById<RecyclerView>(R.id.snippet_list).also {
            val orientation = arguments?.getInt("snippet_list_orientation", RecyclerView.VERTICAL) ?: RecyclerView.VERTICAL
            val columns = arguments?.getInt("snippet_list_columns", 1) ?: 1
            it.layoutManager = if (columns > 1) androidx.recyclerview.widget.GridLayoutManager(requireContext(), columns, orientation, false)
                else LinearLayoutManager(requireContext(), orientation, false)
            it.isNestedScrollingEnabled = (arguments?.getBoolean("snippet_list_nested_scrolling", true) ?: true) &&
                (arguments?.getBoolean("snippet_list_scrolling", true) ?: true)
            it.adapter = adapter
            it.addItemDecoration(SnippetBadgeDecoration(requireContext()))
        }
        arguments?.getInt("snippet_list_background_color", 0)?.takeIf { it != 0 }?.let {
            view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), it))
        }
        loadingStateView = view.findViewById(R.id.loading_state)
        emptyView = view.findViewById(R.id.empty_state)
        loadingStateView?.setOnReloadClickListener { reload() }
        if (items.isEmpty()) reload() else updateViews()
        return view
    }

    /** A list of stored items loads anew when its repository's items change, as a sync does, also while its view is away. */
    private val repositoryChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (fromArguments(arguments).dataSource as? RepositoryDataSource)?.repositoryType?.let { type ->
            LocalBroadcastManager.getInstance(requireContext()).apply {
                registerReceiver(repositoryChanges, Repository.Broadcast.createUpdateIntentFilterFor(type, "*"))
                registerReceiver(repositoryChanges, Repository.Broadcast.createDeleteIntentFilterFor(type, "*"))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(repositoryChanges)
    }

    private fun onSnippetClick(snippet: OoiSnippet) {
        if (arguments?.getBoolean("snippet_list_clickable", true) == false) return
        snippetListener?.onSnippetItemSelected(this, snippet)
        snippetClickListener?.onSnippetClicked(this, snippet)
    }

    /**
     * A row's Take part signs the user up for its challenge, through the sign-up that the app's
     * screens share; without a user it asks for the login, as the challenge's page does.
     */
    override fun onAction(id: String, action: Action) {
        val signUp = ViewModelProvider(requireActivity())[SharedChallengeSignUpViewModel::class.java]
        MembershipGuard.whenUserPresent(this) { present ->
            if (present) oa.contents().loadChallenge(id).async { challenge -> challenge?.let { signUp.signUp(it) } }
            else NavigationHelper.openLogin(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        loadingStateView = null
        emptyView = null
    }

    /** Loads the first page again, from the data source that the arguments hold now. */
    fun reload() {
        generation++
        items.clear()
        totalCount = 0
        loading = false
        adapter?.notifyDataSetChanged()
        loadPage()
    }

    private fun loadPage() {
        val dataSource = fromArguments(arguments).dataSource ?: return
        if (loading) return
        loading = true
        val requested = generation
        setLoading(true)
        // A page that arrives while the view is detached is kept, and shown when the view comes back;
        // the parent hears of it unless it is stopped (it may commit fragments then).
        dataSource.load(oa, items.size, minOf(arguments?.getInt("snippet_list_page_size", PAGE_SIZE) ?: PAGE_SIZE, maxItems() - items.size)).async { result ->
            if (requested != generation) return@async
            loading = false
            if (result == null) {
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                return@async
            }
            items.addAll(result.items.take(maxItems() - items.size))
            totalCount = result.paging.totalCount
            adapter?.notifyDataSetChanged()
            updateViews()
            if (!isStateSaved) pagerListener?.onPagerDataLoaded(this, ListResult(items.toList(), result.paging, result.suggestions))
            snippetListener?.onSnippetsLoaded(this, ListResult<OoiSnippet?>(items.toList(), result.paging, result.suggestions))
        }
    }

    private fun updateViews() {
        val view = view ?: return
        setLoading(loading)
        val emptyState = arguments?.getSerializable("snippet_list_empty_state") as EmptyState?
        emptyView?.isVisible = !loading && items.isEmpty()
        view.findViewById<TextView>(R.id.empty_state_title).text = emptyState?.title ?: getString(com.zendelix.navigation.R.string.filter_noResults)
        view.findViewById<TextView>(R.id.empty_state_message).text = emptyState?.message
        view.findViewById<ImageView>(R.id.empty_state_image).setImageResource(emptyState?.image ?: R.drawable.search_empty)
    }

    fun setLoading(loading: Boolean) {
        loadingStateView?.setState(if (loading) LoadingStateView.State.BUSY else LoadingStateView.State.IDLE)
    }

    private fun maxItems() = arguments?.getInt("snippet_list_max_items", -1)?.takeIf { it >= 0 } ?: Int.MAX_VALUE

    fun hasResults(): Boolean = items.isNotEmpty()

    fun isSelected(item: Identifiable): Boolean = item.id == selectedId

    /** Marks the row of the item as selected; null selects none. */
    fun select(item: Identifiable?) {
        selectedId = item?.id
        adapter?.notifyDataSetChanged()
    }

    companion object {
        private const val PAGE_SIZE = 50

        @JvmStatic
        fun fromArguments(arguments: Bundle?) = SnippetListBuilder(
            arguments?.getSerializable("snippet_list_data_source") as DataSource?,
            arguments?.getSerializable("snippet_list_empty_state") as EmptyState?
        )

        @JvmStatic
        fun builder() = SnippetListBuilder()

        /** A builder with the list arguments of the bundle, such as a section's own arguments. */
        @JvmStatic
        fun builder(arguments: Bundle?) = fromArguments(arguments).apply {
            arguments ?: return@apply
            maxItems(arguments.getInt("snippet_list_max_items", -1))
            scrollingEnabled(arguments.getBoolean("snippet_list_scrolling", true))
            arguments.getIntArray("snippet_list_menu_ids")?.let { menuIds(it) }
            itemsClickable(arguments.getBoolean("snippet_list_clickable", true), false)
            nestedScrolling(arguments.getBoolean("snippet_list_nested_scrolling", true))
            orientation(arguments.getInt("snippet_list_orientation", RecyclerView.VERTICAL))
            columns(arguments.getInt("snippet_list_columns", 1))
            backgroundColorRes(arguments.getInt("snippet_list_background_color", 0))
            pageSize(arguments.getInt("snippet_list_page_size", PAGE_SIZE))
        }
    }
}
