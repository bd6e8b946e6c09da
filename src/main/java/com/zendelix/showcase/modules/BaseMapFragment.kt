package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.architecture.map.MapOverlayController
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment

/**
 * A module with a map: it hands the map its snippets through the map presenter, switches between
 * its tabs (such as list and map) where it has them, and keeps its sub-modules on its child back
 * stack.
 */
abstract class BaseMapFragment : ModuleFragment() {

    /** A tab: its title, its icon and the tag it is selected by. */
    class TabItem(@StringRes val title: Int, @DrawableRes val icon: Int, val tag: String)

    /** The tabs of a module and the views that select them. */
    abstract class TabAdapter(val items: List<TabItem>) {
        lateinit var controller: TabController

        /** Shows which tab is selected. */
        abstract fun onTabSelected(tag: String)
    }

    inner class TabController(private val adapter: TabAdapter) {
        private var selectedTag: String? = null

        init {
            adapter.controller = this
        }

        fun getSelectedTag(): String? = selectedTag

        fun isTabSelected(tag: String): Boolean = selectedTag == tag

        fun selectTab(tag: String, animated: Boolean) {
            selectedTag = tag
            adapter.onTabSelected(tag)
            tabSelectedListener?.invoke(tag, animated)
            layoutChangeListener?.invoke(context, animated)
        }
    }

    /** Hands the map what the module shows on it. */
    inner class MapPresenter {
        private var snippets: List<OoiSnippet> = emptyList()
        private var boundingBox: BoundingBox? = null
        var selectedId: String? = null
            private set

        fun showSnippets(snippets: List<OoiSnippet>, boundingBox: BoundingBox?) {
            this.snippets = snippets
            this.boundingBox = boundingBox
            selectedId = null
            show()
        }

        fun select(snippet: OoiSnippet?) {
            selectedId = snippet?.id
            show()
        }

        /** Shows all the snippets again, none selected. */
        fun reset() = select(null)

        fun show() {
            if (isAdded && !showModuleContent()) mapListener?.showMap(MapFragment.MapRequest(snippets + mapOverlayController.snippets, boundingBox, selectedId ?: mapOverlayController.highlightedId,
                defaultMapConfig(), mapOverlayController.lines, boundingBox != null || !mapOverlayController.isActive))
        }
    }

    val mapPresenter = MapPresenter()

    /** Hands the map the module's own content in place of the presenter's; false where the module has none. */
    open fun showModuleContent(): Boolean = false

    lateinit var tabController: TabController
        private set

    private var layoutChangeListener: ((Context?, Boolean) -> Unit)? = null

    private var tabSelectedListener: ((String, Boolean) -> Unit)? = null

    /** The module's overlay on the map: its points, lines and highlighted snippet. */
    val mapOverlayController by lazy { MapOverlayController(this) }

    var isMapExpanded = false
        private set

    val topAppBar: View?
        get() = view?.findViewById(R.id.app_bar_start)

    val bottomAppBar: View?
        get() = view?.findViewById(R.id.app_bar_bottom)

    val bottomView: View?
        get() = view?.findViewById(R.id.bottom_view)

    abstract fun createNavigationTabs(): TabAdapter

    abstract fun getDefaultTag(): String

    /** Whether list and map show side by side, the tabs selecting what the map shows. */
    open fun hasNavigationTabs(): Boolean = DeviceUtils.isTablet(requireContext())

    fun setLayoutChangeListener(listener: (Context?, Boolean) -> Unit) {
        layoutChangeListener = listener
    }

    /** Told the tag of each tab selected, and whether animated. */
    fun setOnNavigationItemSelectedListener(listener: (String, Boolean) -> Unit) {
        tabSelectedListener = listener
    }

    /** The container the module's list shows in. */
    fun setListContainer(container: View?) {
        listContainer = container
    }

    private var listContainer: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabController = TabController(createNavigationTabs())
        tabController.selectTab(getDefaultTag(), false)
    }

    /** Pops the module's sub-module; false when it has none. */
    open fun handleBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    fun setMapVisible(visible: Boolean) {
        if (visible) mapPresenter.show()
    }

    fun resetMap() = mapPresenter.reset()

    fun showSnippetOnMap(snippet: OoiSnippet, animated: Boolean) = mapPresenter.select(snippet)

    /** Shows the sub-module on the module's child back stack, unless it is there already. */
    fun openSubModule(fragment: Fragment, tag: String) {
        if (fragment.isAdded) return
        childFragmentManager.beginTransaction().add(R.id.fragment_container_sub_module_start, fragment, tag).addToBackStack(tag).commit()
    }

    /** Opens the item's detail page; one not on the server yet under its local id. */
    open fun onSnippetItemSelected(fragment: SnippetListFragment, item: OoiSnippet) = NavigationHelper.openSnippet(this, item)

    open fun onMapAction(fragment: MapFragment, action: MapFragment.MapAction) {
        when (action) {
            MapFragment.MapAction.FULLSCREEN_ENABLED -> isMapExpanded = true
            MapFragment.MapAction.FULLSCREEN_DISABLED -> isMapExpanded = false
            else -> {}
        }
    }

    /** A tap on a marker: the map selects it and the module shows its card, with the actions the module offers for it. */
    fun onMarkerClick(snippet: OoiSnippet, mapFragment: MapFragment? = null) {
        mapPresenter.select(snippet)
        val card = MapSnippetFragment.newInstance(snippet)
        childFragmentManager.beginTransaction().replace(R.id.bottom_view, card).commitNow()
        mapFragment?.let { createSnippetActionView(it, snippet) }?.let { (card.view as? ViewGroup)?.addView(it) }
        onMapSnippetSelected(card, snippet)
    }

    /** Removes the snippet's card; the map shows no snippet selected. */
    fun closeSnippetPreview() {
        childFragmentManager.findFragmentById(R.id.bottom_view)?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
        mapPresenter.reset()
    }

    /* What the map tells the module: taps, marker drags, line presses; the actions shown on a snippet's card. */
    open fun onMapClicked(mapFragment: MapFragment, point: LatLng): Boolean = false

    open fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet) = onMarkerClick(snippet, mapFragment)

    open fun onSnippetDragStarted(mapFragment: MapFragment, snippet: OoiSnippet, start: LatLng): Boolean = false

    open fun onSnippetDragEnded(mapFragment: MapFragment, snippet: OoiSnippet, start: LatLng, target: LatLng) {}

    open fun onSegmentClicked(mapFragment: MapFragment, segment: Segment, latLng: LatLng) {}

    open fun onSegmentLongClicked(mapFragment: MapFragment, segment: Segment, latLng: LatLng) {}

    open fun createSnippetActionView(mapFragment: MapFragment, snippet: OoiSnippet): View? = null

    /** The map-and-list switch was toggled: true shows the list. */
    open fun onMapListToggled(toggle: Boolean) {
        listContainer?.visibility = if (toggle) View.VISIBLE else View.GONE
    }

    /** Takes the fragment off the module's child back stack, where it was pushed under the name. */
    fun removeFragment(fragment: Fragment?, name: String) {
        if (fragment != null && (0 until childFragmentManager.backStackEntryCount).any { childFragmentManager.getBackStackEntryAt(it).name == name }) {
            childFragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** A dialog of the module's answered; the module closes it. */
    open fun onDialogResult(dialog: AlertDialogFragment, which: Int) = dialog.dismiss()

    open fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {}

    open fun onMapSnippetSelectedWithFlag(fragment: MapSnippetFragment, snippet: OoiSnippet, flag: Boolean) {}
}

/**
 * Tabs shown by one switch, which names the tab that is not selected and selects it when tapped.
 */
class SimpleTabAdapter(private val switch: CardTextView?, vararg items: BaseMapFragment.TabItem) : BaseMapFragment.TabAdapter(items.toList()) {

    init {
        switch?.setOnClickListener { items.firstOrNull { !controller.isTabSelected(it.tag) }?.let { controller.selectTab(it.tag, true) } }
    }

    override fun onTabSelected(tag: String) {
        val other = items.firstOrNull { it.tag != tag } ?: return
        switch?.setText(other.title)
        switch?.setCompoundDrawablesRelativeWithIntrinsicBounds(other.icon, 0, 0, 0)
    }
}


/**
 * Two tabs, such as map and list, switched by a floating button that shows the icon of the tab not
 * selected and selects it when tapped.
 */
class FabNavigationItemHandler(private val fab: FloatingActionButton?, vararg items: BaseMapFragment.TabItem) : BaseMapFragment.TabAdapter(items.toList()) {

    init {
        fab?.setOnClickListener { items.firstOrNull { !controller.isTabSelected(it.tag) }?.let { controller.selectTab(it.tag, true) } }
    }

    override fun onTabSelected(tag: String) {
        val other = items.firstOrNull { it.tag != tag } ?: return
        fab?.setImageResource(other.icon)
        fab?.contentDescription = fab?.context?.getString(other.title)
    }
}
