package com.zendelix.showcase.modules

import android.view.MenuItem
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.TrackingMode
import com.zendelix.showcase.map.marker.IconGroup

/**
 * A map module whose tabs come as a [TabConfig] and whose map content is handed over as snippets
 * and line groups through its [mapDataController] (the track recorder's base).
 */
abstract class AbstractModuleFragment : BaseMapFragment() {

    class TabItem(@StringRes val title: Int, @DrawableRes val icon: Int, val tag: String)

    /** The module's tabs, in their order. */
    abstract class TabConfig(val items: List<TabItem>)

    /** Where the module's view sits: the main container is the map's, filled by the expanded map. */
    class ContainerState(val isMainContainer: Boolean)

    /** What the module asks of the container that shows it and its map. */
    interface ContainerCallbacks {
        fun invalidateMapConfig()
        fun openMenu()
    }

    /** Selects a tab by its tag. */
    inner class TabHost {
        fun setTabSelected(tag: String, animated: Boolean) = tabController.selectTab(tag, animated)
    }

    /** The module's content on the map: its markers and the lines of its contents. */
    inner class MapDataController {
        private var snippets: Map<OoiSnippet, Any?> = emptyMap()
        private var groups: Map<OoiDetailed, List<IconGroup>> = emptyMap()

        fun setSnippets(snippets: Map<OoiSnippet, Any?>) {
            this.snippets = snippets
            show()
        }

        fun setGroups(groups: Map<OoiDetailed, List<IconGroup>>) {
            this.groups = groups
            show()
        }

        fun clear() {
            snippets = emptyMap()
            groups = emptyMap()
            show()
        }

        /** A snippet is being edited: its card on the map closes. */
        fun onEditStarted() = closeSnippetPreview()

        /** Hands the map the content, with the snippet selected on it, and the module's current map config; the camera stays. */
        internal fun show() {
            if (!isAdded) return
            val lines = groups.values.flatten().mapNotNull { group ->
                group.line?.takeIf { it.size > 1 }?.let { MapFragment.Line(it, colorOf(group.color)) }
            }
            mapListener?.showMap(MapFragment.MapRequest(snippets.keys.toList(), null, mapPresenter.selectedId, getMapConfig(), lines, false))
        }

        private fun colorOf(color: String?): Int =
            runCatching { android.graphics.Color.parseColor(if (color?.startsWith("#") == false) "#$color" else color) }.getOrDefault(android.graphics.Color.RED)
    }

    val tabHost = TabHost()

    val mapDataController = MapDataController()

    val oax: OAX get() = oa

    val containerState: ContainerState?
        get() = view?.parent?.let { ContainerState(isMapExpanded) }

    val containerCallbacks: ContainerCallbacks? = object : ContainerCallbacks {
        override fun invalidateMapConfig() {
            mapDataController.show()
        }

        override fun openMenu() {
            host?.openDrawer()
        }
    }

    val isMapFullscreen: Boolean get() = isMapExpanded

    /** The map keeps the module's content when a marker is tapped or its card closes. */
    override fun showModuleContent() = true.also { mapDataController.show() }

    /** The module's tabs. */
    abstract fun createViewModel(): TabConfig

    /** The key of the module's title and menu entry. */
    abstract fun getTitleKey(): String

    open fun usesBottomBar(): Boolean = false

    /** The map's config while the module shows. */
    open fun getMapConfig(): MapConfig = defaultMapConfig()

    open fun onMenuItemSelected(item: MenuItem): Boolean = NavigationHelper.handleMenuItem(this, item)

    /** Whether the module needs the device's position while it shows. */
    open fun isLocationUpdateRequired(): Boolean = true

    /** The module came into view or left it. */
    open fun onVisibilityChanged(isVisible: Boolean) {}

    /** A marker was tapped: by default its card shows, with the view [onCreateSnippetView] gives. */
    open fun onMapSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) = onMarkerClick(snippet, fragment)

    /** The actions shown on a snippet's card; none by default. */
    open fun onCreateSnippetView(fragment: MapFragment, snippet: OoiSnippet): View? = null

    override fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet) = onMapSnippetClicked(mapFragment, snippet)

    override fun createSnippetActionView(mapFragment: MapFragment, snippet: OoiSnippet): View? = onCreateSnippetView(mapFragment, snippet)

    override fun onResume() {
        super.onResume()
        onVisibilityChanged(true)
    }

    override fun onPause() {
        onVisibilityChanged(false)
        super.onPause()
    }

    open fun onTrackingModeChanged(fragment: MapFragment, trackingMode: TrackingMode) {}

    override fun createNavigationTabs(): TabAdapter {
        val items = createViewModel().items.map { BaseMapFragment.TabItem(it.title, it.icon, it.tag) }
        return object : TabAdapter(items) {
            override fun onTabSelected(tag: String) = onMapListToggled(tag == items.firstOrNull()?.tag)
        }
    }

    override fun getDefaultTag(): String {
        val tags = createViewModel().items.map { it.tag }
        return tags.firstOrNull { it == getTitleKey() } ?: tags.first()
    }

    fun setupContainer(container: View?) = setListContainer(container)

    @JvmName("setModuleTitle")
    fun setTitle(title: String) {
        this.title = title
    }

    /** Runs the block with the map once the map is there. */
    fun deliverMapResult(block: (MapBoxFragment.MapInteraction) -> Unit) = requestMapResult(ResultListener { block(it) })

    /** The map stops following the position while the user edits on it. */
    fun stopTrackingForEdit() = deliverMapResult { it.setTrackingMode(TrackingMode.NONE) }
}
