/*
 * Shows a list of content snippets next to a map, switching between them with tabs or a floating
 * switch, and optionally adding a filter panel and a filter sub-module. The companion packs the
 * title, filter-panel flag, toolbar menu id and tab ordinals into the same Bundle as the list
 * settings. onCreateView adds the list fragment from those arguments. Each loaded page comes back
 * through onPagerDataLoaded, which puts markers on the map, sets the subtitle, adds the filter
 * panel and reruns updateLayout. Child fragments are found by the tags "ooi_list_fragment",
 * "filter_panel_fragment" and "filter_module_fragment". Filter changes rewrite the list fragment's
 * arguments and reload it.
 */
package com.zendelix.showcase.modules

import android.graphics.Typeface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.alpenverein.R
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.overlays.ListResult
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment.SnippetListBuilder
import com.zendelix.showcase.content.snippet.datasource.DataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.ModuleResultListener
import com.zendelix.showcase.framework.animation.ScaleBehavior
import com.zendelix.showcase.framework.icons.BitmapUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.util.isAttached
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.BuddyBeaconMarkers
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.search.filter.BackendFilterItem
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.text.TextBuilder

/**
 * Hosts the list, the map and the filter fragments as children, and receives the callbacks for
 * list paging, snippet taps, filter module results and filter panel suggestions. Child fragments
 * are never held in fields; each lookup goes through childFragmentManager by tag or container id.
 */
open class MapListModule : BaseMapFragment(), SnippetListFragment.PagerListener, SnippetListFragment.SnippetListener,
        FilterModuleFragment.FilterModuleListener,
        FilterPanelFragment.FilterPanelListener {

    /**
     * The createInstance overloads fill in defaults and end in the five-argument form, which alone
     * builds the fragment.
     */
    companion object {

        /** Builds list screens from the arguments the callers name. */
        @JvmField
        val factory = Factory()

        /**
         * Filter panel off, no toolbar menu, no tabs.
         */
        fun createInstance(title: String?, builder: SnippetListBuilder?): MapListModule {
            return createInstance(title, false, builder)
        }

        /**
         * A bare null cannot bind to the non-null Int toolbarMenuId, so this call resolves to the
         * tabs overload below, which supplies toolbarMenuId 0 and tabs null.
         */
        fun createInstance(title: String?, enableFilterPanel: Boolean, builder: SnippetListBuilder?): MapListModule {
            return createInstance(title, enableFilterPanel, null, builder)
        }

        fun createInstance(title: String?, enableFilterPanel: Boolean, toolbarMenuId: Int, builder: SnippetListBuilder?): MapListModule {
            return createInstance(title, enableFilterPanel, toolbarMenuId, null, builder)
        }

        fun createInstance(title: String?, enableFilterPanel: Boolean, tabs: Array<ModuleTab>?, builder: SnippetListBuilder?): MapListModule {
            return createInstance(title, enableFilterPanel, 0, tabs, builder)
        }

        /**
         * Arguments are set before the instance is returned, so the fragment framework restores
         * them when it recreates the fragment.
         */
        fun createInstance(title: String?, enableFilterPanel: Boolean, toolbarMenuId: Int, tabs: Array<ModuleTab>?,
                builder: SnippetListBuilder?): MapListModule {
            val instance = MapListModule()
            instance.arguments =
                    buildArguments(title, enableFilterPanel, toolbarMenuId, tabs, builder)
            return instance
        }

        @JvmStatic
        protected fun buildArguments(title: String?, enableFilterPanel: Boolean, toolbarMenuId: Int,
                tabs: Array<ModuleTab>?, builder: SnippetListBuilder?): Bundle {
            // The list builder's bundle is the base, so the keys put below overwrite any keys of
            // the same name that the builder wrote.
            val args = if (builder != null) builder.toBundle() else Bundle()
            args.putString("module_title", title)
            args.putBoolean("argument_enable_filter_panel", enableFilterPanel)
            args.putInt("module_toolbar_menu_id", toolbarMenuId)
            // Tabs are stored as ordinals; with null or empty tabs the key is never written, and
            // navigationItems then falls back to its default.
            putNavigationItems(args, "navigation_view_items", tabs)
            return args
        }

        @JvmStatic
        fun putNavigationItems(args: Bundle, key: String?, tabs: Collection<ModuleTab>?): Bundle {
            return putNavigationItems(args, key, tabs?.toTypedArray())
        }

        /**
         * Example: [MAP, LIST] is stored as the int array [0, 1].
         */
        @JvmStatic
        fun putNavigationItems(args: Bundle, key: String?, tabs: Array<out ModuleTab>?): Bundle {
            if (tabs != null && tabs.isNotEmpty()) {
                // Ordinals follow the declaration order of ModuleTab, so reordering its constants
                // changes what saved arrays mean.
                val tabIds = tabs.map { it.ordinal }.toIntArray()
                args.putIntArray(key, tabIds)
            }
            return args
        }

        /**
         * Reverses putNavigationItems. Any stored id outside ModuleTab.values() makes the indexed
         * lookup throw.
         */
        @JvmStatic
        fun readNavigationItems(args: Bundle?, key: String?): List<ModuleTab>? {
            val tabIds = args?.getIntArray(key)
            // A null bundle, a missing key and an empty array all give null.
            if (tabIds == null || tabIds.isEmpty()) {
                return null
            }
            val tabs = tabIds.map { ModuleTab.values()[it] }.toTypedArray()
            return tabs.toList()
        }
    }

    /**
     * Each tag matches the tag of a TabItem in createNavigationTabs, and tabController selects
     * tabs by these strings.
     */
    enum class ModuleTab(
        val tag: String
    ) {
        MAP("navigation_item_map"),
        LIST("item_list"),
    }

    override fun usesInsetPadding(): Boolean {
        return true
    }

    /**
     * Reacts to changes in the filter module's back stack. Its listener is built in
     * filterBackStackListener with the filter module's tag and is registered in onCreateView.
     */
    private inner class MapListFilterCallback : ModuleResultListener(this@MapListModule) {

        /**
         * Relayouts first. The reset branch runs only when callbackStatus is 0 and no list
         * fragment exists. collapseMap runs last, so it sees whether the filter module is still
         * present.
         */
        override fun onModuleResult(context: String, moduleTag: String, callbackStatus: Int, reason: Int) {
            updateLayout(animated = true)
            host?.notifyChanged()
            if (callbackStatus == 0 && !hasSnippetsFragment()) {
                // No list is shown: reset the map and remove the filter panel
                mapPresenter.reset()
                setAppBarScrollFlags(enabled = false)
                // Copied to a local because the property re-queries the fragment manager on each
                // read.
                val filterPanelFragment = filterPanelFragment
                if (filterPanelFragment != null && this@MapListModule.isAttached) {
                    filterPanelFragment.exitTransition = Fade()
                    childFragmentManager.beginTransaction()
                            .remove(filterPanelFragment)
                            .commit()
                    // Clears the subtitle together with the panel, since the panel is gone.
                    setSubtitle("")
                }
            }
            collapseMap()
        }
    }

    /**
     * The view fields below are null until onCreateView assigns them, so every use goes through ?.
     * calls.
     */
    private var appBarLayout: AppBarLayout? = null
    private var filterPanelContainer: View? = null
    private var mapListSwitch: CardTextView? = null
    private var listContainer: View? = null
    private var subModuleContainer: View? = null
    /**
     * Lazy, so the same listener instance is used each time. onCreateView removes it before adding
     * it, which keeps a recreated view from registering it twice.
     */
    private val filterBackStackListener by lazy {
        MapListFilterCallback().createListener("filter_module_fragment")
    }

    /**
     * Gives null whenever isAttached is false, so a detached module behaves as if it had no panel.
     */
    private val filterPanelFragment: FilterPanelFragment?
        get() = if (isAttached) {
            childFragmentManager.findFragmentByTag("filter_panel_fragment") as FilterPanelFragment?
        } else {
            null
        }

    /**
     * Same isAttached guard as filterPanelFragment; every list check in this class reads through
     * this getter or hasSnippetsFragment.
     */
    protected val snippetsFragment: SnippetListFragment?
        get() = if (isAttached) {
            childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?
        } else {
            null
        }

    /**
     * Checks the sub-module container by id rather than by tag, so any fragment placed there
     * counts.
     */
    protected fun hasSubModuleFragment(): Boolean {
        return isAttached && childFragmentManager.findFragmentById(R.id.fragment_container_sub_module_start) != null
    }

    protected fun hasSnippetsFragment(): Boolean {
        return snippetsFragment != null
    }

    /**
     * Reads tabs from fragment arguments, default value is [ModuleTab.LIST], [ModuleTab.MAP].
     *
     * @return The tabs, the first one is the initially selected tab
     */
    protected open val navigationItems: Array<ModuleTab>
        get() {
            val navigationItems = readNavigationItems(arguments, "navigation_view_items")
            // Example: a stored [MAP] gives a one-element array, which keeps hasNavigationTabs
            // false.
            return if (navigationItems.isNullOrEmpty()) {
                arrayOf(ModuleTab.LIST, ModuleTab.MAP)
            } else {
                navigationItems.toTypedArray()
            }
        }

    /**
     * Besides building the config, every call moves the switch and pads the list container, the
     * sub-module container and the bottom view, so views follow the map padding whenever the
     * config is rebuilt.
     */
    override fun defaultMapConfig(): MapConfig {
        val builder = super.defaultMapConfig().toBuilder()
                .setMinZoom(0)
                .setMaxZoom(0)
                .setShowUserLocation(true)
                .setShowCompass(false)
                .setShowZoomControls(true)

        // With tabs, an expanded map drops its top padding, and a collapsed listener drops the
        // bottom padding. Example: expanded and not collapsed gives top padding 0, rotation off
        // and the bottom padding kept.
        if (hasNavigationTabs()) {
            // A null listener counts as not collapsed.
            val collapsed = mapListener?.isCollapsed ?: false
            builder.setTopPadding(if (isMapExpanded) 0 else builder.topPadding)
                    .setRotateEnabled(!(isMapExpanded && !collapsed))
                    .setBottomPadding(if (collapsed) 0 else builder.bottomPadding)
        }

        // A top padding of -1 counts as 0. For example, with a top padding of 120 px, a bottom bar
        // and a density of 2, padding is 120 + 112 = 232 px. The switch moves up 232 px, and both
        // containers and the card's bottom view get 232 px of bottom padding.
        val topPadding = if (builder.topPadding != -1) builder.topPadding else 0
        var padding = topPadding
        if (isBottomBarItem) {
            padding += DimensionUtils.dpToPx(requireContext(), 56f)
        }
        mapListSwitch?.animate()?.translationY(-padding.toFloat())?.start()
        listContainer?.setPaddingRelative(0, 0, 0, padding)
        subModuleContainer?.setPaddingRelative(0, 0, 0, padding)
        bottomView?.setPaddingRelative(0, 0, 0, padding)
        // Built only after the view padding is applied, so the views and the map config agree.
        return builder.build()
    }

    /**
     * Order matters here: the views are found, the listeners are registered, and then the list
     * fragment is added. updateLayout and setListVisible depend on all three.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val finder = ViewFinder.inflate(R.layout.fragment_map_list_module, inflater, container)

        appBarLayout = finder.find(R.id.app_bar_start)
        setupToolbar(appBarLayout?.findViewById(R.id.toolbar))

        mapListSwitch = finder.find(R.id.map_list_switch)
        mapListSwitch?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        listContainer = finder.find(R.id.fragment_container_list)
        // Starts INVISIBLE, so the first setListVisible(show = true) does not take its early
        // return and does attach the list and fade it in.
        listContainer?.visibility = View.INVISIBLE

        subModuleContainer = finder.find(R.id.fragment_container_sub_module_start)
        filterPanelContainer = finder.find(R.id.fragment_container_app_bar_start_filter_panel)

        // The context argument is ignored; each layout change simply reruns updateLayout.
        setLayoutChangeListener { context, animated -> updateLayout(animated) }

        childFragmentManager.removeOnBackStackChangedListener(filterBackStackListener)
        childFragmentManager.addOnBackStackChangedListener(filterBackStackListener)

        // After recreation the fragment manager restores the list under its tag, so a new list is
        // created only when none exists.
        if (!hasSnippetsFragment() && isAttached) {
            val builder = SnippetListFragment.fromArguments(arguments)
            // Without a data source no list is added. hasSnippetsFragment then stays false, and
            // updateLayout passes false to the switch's setMode.
            if (builder.dataSource != null) {
                // commitNow makes the list findable by tag at once, for the lookups that run later
                // in view creation.
                childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_list,
                                builder.createFragment(),
                                "ooi_list_fragment")
                        .commitNow()
            }
        }
        markAttached(finder.find<View>(R.id.fragment_container_list))
        return finder.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null menu means only the visible toolbars' menus are measured.
        updateContentPadding(null)
        // The app's map shows the beacons shared with the user.
        if (isBottomBarItem) BuddyBeaconMarkers(this).start()
    }

    override fun handleBackPressed(): Boolean {
        /*
         * Return to the first tab before leaving the module
         */
        val navigationItems = navigationItems
        // Back selects the first tab only when the list tab can be shown, there are at least two
        // items, and another tab is selected. Example: with [LIST, MAP] and the map tab selected,
        // back selects "item_list" and is consumed.
        if (shouldShowListTab() &&
                navigationItems.size >= 2 &&
                tabController.getSelectedTag() != navigationItems[0].tag) {

            tabController.selectTab(navigationItems[0].tag, true)
            return true
        }

        return super.handleBackPressed()
    }

    /**
     * While the filter module is present, the map stays hidden and the content is hidden from
     * accessibility, so only the module is read out. Otherwise the base collapse runs and the
     * content becomes accessible again.
     */
    override fun collapseMap() {
        val fragment = childFragmentManager.findFragmentByTag("filter_module_fragment")
        if (fragment != null) {
            setMapVisible(visible = false)
            setContentAccessible(accessible = false)
        } else {
            super.collapseMap()
            setContentAccessible(accessible = true)
        }
    }

    /**
     * Set [android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES] or [android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS]
     * on the content views.
     */
    protected open fun setContentAccessible(accessible: Boolean) {
        // NO_HIDE_DESCENDANTS hides each view's whole subtree, not just the view.
        val importantForAccessibility =
                if (accessible) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        val filterFragment = filterPanelFragment
        val filterView = filterFragment?.view
        filterView?.importantForAccessibility = importantForAccessibility
        val snippetsFragment =
                this.childFragmentManager.findFragmentByTag("ooi_list_fragment")
        snippetsFragment?.view?.importantForAccessibility = importantForAccessibility
        mapListSwitch?.importantForAccessibility = importantForAccessibility
    }

    /**
     * The tab tags match ModuleTab.LIST and ModuleTab.MAP, and the adapter is given the floating
     * switch.
     */
    override fun createNavigationTabs(): BaseMapFragment.TabAdapter {
        val list = BaseMapFragment.TabItem(NavigationR.string.list, R.drawable.ic_menu_list_white_24dp, "item_list")
        val map = BaseMapFragment.TabItem(NavigationR.string.map, R.drawable.ic_map_white_24dp, "navigation_item_map")
        return SimpleTabAdapter(mapListSwitch, list, map)
    }

    /**
     * With the default items [LIST, MAP], this is "item_list".
     */
    override fun getDefaultTag(): String {
        return navigationItems[0].tag
    }

    /**
     * Navigation tabs are only shown when more than one tab is configured.
     */
    override fun hasNavigationTabs(): Boolean {
        return super.hasNavigationTabs() && navigationItems.size > 1
    }

    /**
     * `!= true` lets a null listener count as not collapsed. An expanded map or a single
     * configured item also hides the list tab.
     */
    protected open fun shouldShowListTab(): Boolean {
        return hasSnippetsFragment() && mapListener?.isCollapsed != true &&
                !isMapExpanded &&
                navigationItems.size > 1
    }

    /**
     * With tabs, or on a phone, the panel sits below the toolbar: its top margin is the toolbar
     * height. On a tablet without tabs, the left margin is the status bar height plus 16 dp and
     * the right margin is the measured toolbar height.
     */
    protected open fun updateContentPadding(menu: Menu?) {
        if (hasNavigationTabs() || !DeviceUtils.isTablet(requireContext())) {
            setFilterPanelMargins(0, DimensionUtils.getToolbarHeight(requireContext()), 0, 0)
            return
        }

        val toolbarsHeight = measureToolbarsHeight(menu)
        val statusBarHeight = DeviceUtils.getStatusBarHeight(requireContext())
        setFilterPanelMargins(
                statusBarHeight + DimensionUtils.dpToPx(requireContext(), 16f), 0, toolbarsHeight, 0)
    }

    /**
     * Sums BitmapUtils.measureMenu over the visible top toolbar, the visible bottom toolbar and
     * the given menu. The sum is raised to at least 1 and multiplied by 48 dp. Example: measures
     * of 1 and 2 give 144 dp, or 288 px at density 2. With no menus the result is 48 dp.
     */
    protected fun measureToolbarsHeight(menu: Menu?): Int {
        val toolbar = topAppBar?.findViewById<Toolbar>(R.id.toolbar)
        val toolbarBottom = bottomAppBar?.findViewById<Toolbar>(R.id.toolbar)

        val topMenu = if (toolbar?.visibility == View.VISIBLE) toolbar.menu else null
        val bottomMenu =
                if (toolbarBottom?.visibility == View.VISIBLE) toolbarBottom.menu else null

        var menuHeight = 0
        if (topMenu != null) {
            menuHeight += BitmapUtils.measureMenu(topMenu)
        }
        if (bottomMenu != null) {
            menuHeight += BitmapUtils.measureMenu(bottomMenu)
        }
        if (menu != null) {
            menuHeight += BitmapUtils.measureMenu(menu)
        }
        return DimensionUtils.dpToPx(requireContext(), menuHeight.coerceAtLeast(1) * 48)
    }

    /**
     * Returns without change when the container view does not exist yet.
     */
    protected fun setFilterPanelMargins(left: Int, top: Int, right: Int, bottom: Int) {
        filterPanelContainer ?: return
        val params = filterPanelContainer?.layoutParams as? ViewGroup.MarginLayoutParams
        params?.setMargins(left, top, right, bottom)
        filterPanelContainer?.layoutParams = params
    }

    /**
     * With tabs, the list is always shown and set loading, and the app bar is pinned. Without
     * tabs, the list is shown only while "item_list" is selected; otherwise the map is shown. In
     * both branches that touch the switch, setMode gets 2 when animated and 0 otherwise.
     */
    protected open fun updateLayout(animated: Boolean) {
        if (hasNavigationTabs()) {
            setSnippetsLoading(loading = true)
            setListVisible(show = true, animated)
            setAppBarScrollFlags(enabled = false)
            // A positive translationY moves the bottom view down by the peek height. It stays at 0
            // when the listener is collapsed or no list exists.
            bottomView?.translationY = if (mapListener?.isCollapsed == true || !hasSnippetsFragment()) {
                0f
            } else {
                MapSnippetFragment.getPeekHeight(context)
            }
        } else {
            setSnippetsLoading(loading = false)
            if (hasSnippetsFragment()) {
                updateFilterPanelBehavior()
                if (tabController.isTabSelected("item_list")) {
                    setListVisible(show = true, animated)
                    setMapVisible(visible = false)
                    // A card of the map's doesn't lie over the list; back on the map no snippet is selected.
                    if (childFragmentManager.findFragmentById(R.id.bottom_view) != null) closeSnippetPreview()

                    // The app bar scrolls away only when the list has results, so an empty list
                    // keeps the toolbar fixed.
                    val listHasResults = snippetsFragment?.hasResults() == true
                    setAppBarScrollFlags(listHasResults)
                    mapListSwitch?.setMode(
                            if (animated) 2 else 0,
                            shouldShowListTab())
                    // Showing the list while the map is expanded also resets the map.
                    if (isMapExpanded) {
                        resetMap()
                    }
                } else {
                    setListVisible(show = false, animated)
                    setMapVisible(visible = true)
                    setAppBarScrollFlags(enabled = false)
                    mapListSwitch?.setMode(
                            if (animated) 2 else 0,
                            shouldShowListTab())
                }
            } else {
                // Without a list, the switch's second argument is always false.
                mapListSwitch?.setMode(
                        if (animated) 2 else 0,
                        false)
            }
            // Layouts without tabs never offset the bottom view.
            bottomView?.translationY = 0f
        }
    }

    private fun setSnippetsLoading(loading: Boolean) {
        snippetsFragment?.setLoading(loading)
    }

    /**
     * When enabled, the bars scroll off, come back on any upward scroll and snap fully shown or
     * hidden. Flags of 0 pin them. The flags go to each view from getChildViews whose layout
     * params are AppBarLayout.LayoutParams.
     */
    private fun setAppBarScrollFlags(enabled: Boolean) {
        val flags = if (enabled) {
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            0
        }
        appBarLayout?.also {
            BitmapUtils.getChildViews(it)?.forEach { child ->
                (child.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = flags
            }
        }
    }

    /**
     * Points the switch's ScaleBehavior at the switch itself. This does nothing when its layout
     * params carry another behavior or none.
     */
    private fun updateFilterPanelBehavior() {
        (mapListSwitch?.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
            val behavior = it.behavior as? ScaleBehavior
            behavior?.target = mapListSwitch
        }
    }

    /**
     * Runs for each loaded page. It updates the map markers and their bounding box, then the
     * subtitle, then the filter panel, and then the host and layout.
     */
    override fun onPagerDataLoaded(fragment: SnippetListFragment, data: ListResult<OoiSnippet>) {
        mapPresenter.showSnippets(data.items, computeBoundingBox(data))

        // The data source is read from the list fragment's arguments, which the filter callbacks
        // rewrite, and not from this module's own arguments.
        val dataSource = SnippetListFragment.fromArguments(fragment.arguments).dataSource

        if (dataSource?.type == DataSource.Type.FILTER) {
            setSubtitle(getString(NavigationR.string.best_results))
        } else {
            // Set "n results" subtitle if something was found
            if (dataSource != null && data.items.isNotEmpty()) {
                // Uses paging.totalCount, not the page size. Example: a first page of 20 items out
                // of 134 gives the plural text for 134.
                setSubtitle(TextBuilder.Factory.plural(requireContext(),
                        NavigationR.plurals.results_quantity, data.paging.totalCount).build())
            } else {
                setSubtitle("")
            }
        }

        if (arguments?.getBoolean("argument_enable_filter_panel", false) == true) {
            var panelFragment = filterPanelFragment
            // The panel is created once; later pages only update it. The flag is false for filter
            // and repository-query sources, and true for any other source that returned items.
            if (panelFragment == null) {
                // Add a filter fragment if none is defined so far
                panelFragment = if (dataSource?.type == DataSource.Type.FILTER) {
                    FilterPanelFragment.newInstance(false, "")
                } else if (dataSource?.type == DataSource.Type.REPOSITORY_QUERY) {
                    FilterPanelFragment.newInstance(false, "")
                } else if (dataSource != null && data.items.isNotEmpty()) {
                    FilterPanelFragment.newInstance(true, "")
                } else {
                    // Skip, nothing to do
                    null
                }
                // commit is asynchronous, so the getter may still return null. The update below
                // therefore uses the local reference.
                if (panelFragment != null && isAttached) {
                    panelFragment.enterTransition = Fade()
                    childFragmentManager.beginTransaction()
                            .add(R.id.fragment_container_app_bar_start_filter_panel,
                                    panelFragment,
                                    "filter_panel_fragment")
                            .commit()
                }
            }
            panelFragment?.update(SnippetListFragment.fromArguments(fragment.arguments).dataSource, data)
        }

        host?.notifyChanged()
        updateLayout(true)
        collapseMap()
    }

    override fun onSnippetItemSelected(fragment: SnippetListFragment, item: OoiSnippet) {
        val selectable: Identifiable = item

        // With tabs, the first tap on a row selects it and shows the snippet on the map. A tap on
        // an already selected row, or any tap without tabs, goes to BaseMapFragment's handling.
        if (hasNavigationTabs() && !fragment.isSelected(selectable)) {
            fragment.select(selectable)
            showSnippetOnMap(item, true)
        } else {
            super<BaseMapFragment>.onSnippetItemSelected(fragment, item)
        }
    }

    /**
     * No action-mode item is handled here, so false is always returned.
     */
    override fun onSnippetActionItemClicked(fragment: SnippetListFragment, actionMode: ActionMode, item: MenuItem): Boolean {
        return false
    }

    /**
     * INVISIBLE keeps the panel's space, so the layout does not jump while action mode is shown.
     */
    override fun onActionModeStarted(mode: ActionMode) {
        filterPanelContainer?.visibility = View.INVISIBLE
    }

    override fun onActionModeFinished(mode: ActionMode) {
        filterPanelContainer?.visibility = View.VISIBLE
    }

    override fun onMapAction(fragment: MapFragment, action: MapFragment.MapAction) {
        super.onMapAction(fragment, action)
        // These four actions change what the map shows, so the layout is recomputed. Any other
        // action gets only the base handling.
        when (action) {
            MapFragment.MapAction.DOWNLOAD_SHOW,
            MapFragment.MapAction.DOWNLOAD_HIDE,
            MapFragment.MapAction.FULLSCREEN_ENABLED,
            MapFragment.MapAction.FULLSCREEN_DISABLED -> updateLayout(animated = true)
        }
    }

    /**
     * Attaches or detaches the `SnippetListFragment` and shows or hides its container.
     */
    private fun setListVisible(show: Boolean, animated: Boolean) {
        if (!isAttached) {
            return
        }
        val snippetListFragment = snippetsFragment ?: return
        if (!snippetListFragment.isAttached) {
            return
        }
        // Skips when the list is already shown, so repeated updateLayout calls do not restart the
        // fade.
        if (show && snippetListFragment.isVisible && listContainer?.visibility == View.VISIBLE) {
            return
        }
        if (show) {
            // Attaching a detached fragment rebuilds its view hierarchy, which detach had
            // destroyed.
            childFragmentManager.beginTransaction()
                    .attach(snippetListFragment)
                    .commit()

            listContainer?.visibility = View.VISIBLE
            if (animated) {
                listContainer?.alpha = 0f
                // Any running fade is cancelled before the new fade from 0 to 1 starts.
                listContainer?.animate()?.cancel()
                listContainer?.animate()?.alpha(1f)?.start()
            } else {
                listContainer?.alpha = 1f
            }
        } else {
            childFragmentManager.beginTransaction()
                    .detach(snippetListFragment)
                    .commit()

            listContainer?.visibility = View.INVISIBLE
            // Alpha is reset to 1, so a later non-animated show is fully opaque.
            listContainer?.alpha = 1f
        }
    }

    override fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onMapSnippetSelected(fragment, snippet)
        // A tap on a content's card opens its page, as a tap on its row does (a buddy's beacon has none).
        if (snippet !is OtherSnippet) fragment.view?.setOnClickListener { NavigationHelper.openSnippet(this, snippet) }
        // Relayouts after the base selection. With tabs, the same snippet is then selected in the
        // list, keeping the map and the list in step.
        updateLayout(true)
        if (hasNavigationTabs()) {
            snippetsFragment?.select(snippet)
        }
    }

    override fun onMapSnippetSelectedWithFlag(fragment: MapSnippetFragment, snippet: OoiSnippet, flag: Boolean) {
        super.onMapSnippetSelectedWithFlag(fragment, snippet, flag)
        // With tabs, the list selection is cleared by selecting null.
        updateLayout(true)
        if (hasNavigationTabs()) {
            snippetsFragment?.select(null)
        }
    }

    /**
     * Needs an attached module and a list with a data source. Only filter and repository-query
     * sources open the module. Because it goes on the back stack under "filter_module_fragment",
     * back removes it, and the back-stack listener registered in onCreateView is notified.
     */
    override fun showFilterModule() {
        if (!isAttached) {
            return
        }
        resetMap()
        // The map is reset even when no filter module is opened.
        val dataSource = snippetsFragment?.let { SnippetListFragment.fromArguments(it.arguments).dataSource } ?: return

        if (dataSource.type == DataSource.Type.FILTER || dataSource.type == DataSource.Type.REPOSITORY_QUERY) {
            val updateQueryModuleFragment = FilterModuleFragment.newInstance(dataSource)
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_sub_module_start,
                            updateQueryModuleFragment,
                            "filter_module_fragment")
                    .addToBackStack("filter_module_fragment")
                    .commit()
        }
    }

    /**
     * Builds a data source from the suggestion, based on the list's current source, and writes it
     * into the list's arguments before reloading.
     */
    override fun onFilterSuggestionSelected(selectedItem: FilterItem) {
        val fragment = snippetsFragment ?: return
        val builder = fragment.arguments?.let { SnippetListFragment.fromArguments(it) } ?: return
        val dataSource = selectedItem.toDataSource(builder.dataSource)

        // The special region case applies only to an active backend suggestion with exactly one
        // parameter, named REGIONS, on a FilterDataSource whose filterQuery is non-null.
        if (dataSource.type == DataSource.Type.FILTER &&
                dataSource is FilterDataSource &&
                !selectedItem.isLocal &&
                selectedItem is BackendFilterItem) {
            val firstQuery = dataSource.filterQuery
            val filterSuggestion = selectedItem.suggestion
            if (firstQuery != null && filterSuggestion != null &&
                    filterSuggestion.isActive &&
                    filterSuggestion.parameters.size == 1) {

                val queryParameter = filterSuggestion.parameters.first()
                if (queryParameter.name == FilterQuery.ParameterName.REGIONS.mRawValue) {
                    // We have a special case: a region selected from backend
                    requestMapResult { mapInteraction: MapBoxFragment.MapInteraction ->
                        fragment.arguments?.putAll(builder.withFilter(firstQuery.newBuilder()
                                .boundingBox(mapInteraction.boundingBox)
                                .build()).toBundle())
                        fragment.reload()
                        updateLayout(animated = true)
                        host?.notifyChanged()
                    }
                    return
                }
            }
        }
        // Set the source to be just the dataSource
        fragment.arguments?.putAll(builder.withDataSource(dataSource).toBundle())
        updateEmptyState(fragment)
        fragment.reload()
        updateLayout(animated = true)
        host?.notifyChanged()
    }

    override fun onFilterDataSourceUpdated(fragment: FilterModuleFragment, updatedDataSource: DataSource) {
        // Without tabs, the module's result opens it through openSubModule and makes the map and
        // content visible again. With tabs, only the list is updated.
        if (!hasNavigationTabs()) {
            openSubModule(fragment, "filter_module_fragment")

            setContentAccessible(accessible = true)
            setMapVisible(visible = true)
        }

        val listFragment = snippetsFragment ?: return
        val builder = listFragment.arguments?.let { SnippetListFragment.fromArguments(it) } ?: return
        // The panel's adapter is reset before the list reloads with the new source.
        filterPanelFragment?.filterAdapter?.reset()
        listFragment.arguments?.putAll(builder.withDataSource(updatedDataSource).toBundle())
        updateEmptyState(listFragment)
        listFragment.reload()
        updateLayout(animated = true)
        host?.notifyChanged()
    }

    /**
     * Sets the "no results, adapt search" empty state only when the source's query has parameters.
     * Other sources, and queries without parameters, leave the arguments as they are.
     */
    protected fun updateEmptyState(fragment: SnippetListFragment) {
        val builder = fragment.arguments?.let { SnippetListFragment.fromArguments(it) } ?: return
        val dataSource = builder.dataSource ?: return
        var result: FilterQueryX? = null
        if (dataSource is RepositoryDataSource) {
            result = dataSource.query?.mFilterQuery
        } else if (dataSource is FilterDataSource) {
            result = dataSource.filterQuery
        }
        if (result?.parameters?.isNotEmpty() == true) {
            val emptyState = EmptyState.builder()
                    .setTitle(getString(NavigationR.string.filter_noResults))
                    .setMessage(getString(NavigationR.string.filter_noResults_adaptSearchWorld))
                    .setImage(R.drawable.search_empty)
                    .build()
            builder.setEmptyState(emptyState)
            fragment.arguments?.putAll(builder.toBundle())
        }
    }

    /**
     * Gives null for an empty page, so the map presenter gets no bounding box to show.
     */
    protected open fun computeBoundingBox(data: ListResult<OoiSnippet>): BoundingBox? {
        val items = data.items
        return if (items.isEmpty()) {
            null
        } else {
            BoundingBoxUtils.getBoundingBox(items)
        }
    }

    /**
     * A list screen with a toolbar button that adds an item of the list's kind (the menu's items)
     * where [showAddEntityInToolbar].
     */
    class Factory {
        /**
         * The menu id is used only when showAddEntityInToolbar is true. Example: (title, true,
         * menuId, builder) gives toolbarMenuId menuId, and (title, false, menuId, builder) gives
         * 0. The filter panel is always off and no tabs are set.
         */
        fun buildArguments(title: String?, showAddEntityInToolbar: Boolean = false, @androidx.annotation.MenuRes addEntityMenuResource: Int = 0,
                builder: SnippetListBuilder?): MapListModule =
            createInstance(title, false, if (showAddEntityInToolbar) addEntityMenuResource else 0, null, builder)
    }
}
