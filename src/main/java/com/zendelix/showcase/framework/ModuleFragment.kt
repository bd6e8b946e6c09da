package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.alpenverein.R
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationConfig
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapHostFragment
import com.zendelix.showcase.support.OaxFragment

/**
 * A fragment inside the module host's view hierarchy.
 *
 * This fragment adds a thin layer on top of [BaseFragment] providing support for the map for
 * example.
 */
open class ModuleFragment : OaxFragment(), BaseFragment.FragmentListener,
    MapFragment.MapFragmentListener {

    /**
     * Created in onCreate. All of its callbacks are removed in onDestroy.
     */
    lateinit var handler: Handler
        private set

    @FragmentArgument(required = true, source = FragmentArgument.Source.ACTIVITY)
    var host: ModuleHost? = null
        private set

    @FragmentArgument(required = true, source = FragmentArgument.Source.ACTIVITY)
    var mapListener: MapListener? = null
        private set

    @FragmentArgument
    private var parentListener: FragmentListener? = null

    private var bottomBarItem = false

    private var toolbar: Toolbar? = null

    private var attached = false

    protected var title: String? = null
        set(value) {
            field = value
            toolbar?.title = value
        }

    /** The map config that this fragment uses. Override to provide a specific map style, for example. */
    open fun defaultMapConfig(): MapConfig = MapConfig.defaultConfig(activity)

    /**
     * Callback for the MapHost to react to a call for showing a map or hiding it.
     */
    interface MapListener {

        /** Pass the listener that receives the map's result. */
        fun setResultListener(resultListener: ResultListener<MapBoxFragment.MapInteraction>)

        /** Show a map according to the specified [MapFragment.MapRequest]. */
        fun showMap(mapRequest: MapFragment.MapRequest)

        /** Hide or show the bottom bar. */
        fun setBottomBarVisible(show: Boolean)

        /** Add a [MapFragment] as an overlay. */
        fun addMapOverlay(mapRequest: MapFragment.MapRequest)

        /** Set the MapView auto-collapse feature */
        fun setCollapsed(enabled: Boolean)

        /**
         * True if a map is currently shown.
         */
        val isMapShown: Boolean

        /** True while the map is collapsed. */
        val isCollapsed: Boolean

        /** Hands the map to the block once it is ready. */
        fun requestInteraction(block: (MapBoxFragment.MapInteraction) -> Unit) = setResultListener { block(it) }
    }

    /**
     * The main container that hosts a module's activity will implement this interface.
     */
    interface ModuleHost {

        /** Return the (customized) navigation config for this module. */
        fun navigationConfig(): NavigationConfig

        /** Open the navigation drawer. */
        fun openDrawer()

        /** The module's content changed, so what the host shows of it is brought up to date. */
        fun notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler()

        bottomBarItem = arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false

        var res: String = ""
        // -1 marks a missing resource id. A title resource id wins over a literal "module_title",
        // and with neither the title is empty.
        val titleId = arguments?.getInt("module_title_id", -1) ?: -1
        if (titleId != -1) {
            res = requireContext().getString(titleId)
        } else {
            res = arguments?.getString("module_title", "") ?: ""
        }
        title = res

        attached = false

        // Child back stack changes refresh the toolbar's navigation icon and its description.
        childFragmentManager.addOnBackStackChangedListener { updateNavigation() }
    }

    private fun updateNavigation() {
        toolbar?.setNavigationIcon(
            if (isBottomBarItem) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp
        )

        toolbar?.setNavigationContentDescription(
            if (isBottomBarItem) com.zendelix.navigation.R.string.accessibility_menu
            else com.zendelix.navigation.R.string.back
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DeviceUtils.configureAppBar(view.findViewById(R.id.app_bar))

        // Only the main container fits system windows. Insets are requested again only when the
        // flag changed.
        if (view.fitsSystemWindows != isMainContainer) {
            view.fitsSystemWindows = isMainContainer
            view.requestApplyInsets()
        }
    }

    protected fun markAttached(view: View?) {
        attached = true
    }

    override fun onResume() {
        super.onResume()
        // Each module that shows counts as a screen the user opened.
        com.zendelix.showcase.AnalyticsTracker.trackFragment(title, this)

        val intentData = arguments?.getBundle("intent_data")
        // Intent data is removed only once handled, so unhandled data is offered again on the next
        // resume.
        if (intentData != null && handleIntentData(intentData)) {
            arguments?.remove("intent_data")
        }

        if (isMainContainer) {
            // Posted so the padding is applied after resume returns. It does nothing while host is
            // null.
            handler.post { applyViewPadding() }
        }
    }

    /**
     * Apply the bottom padding of the module host's navigation config to the view, unless the
     * fragment uses inset padding.
     */
    private fun applyViewPadding() {
        val moduleHost = this.host ?: return
        val config = moduleHost.navigationConfig()

        view?.let {
            // Only the bottom padding is replaced. Start and end are kept, which respects
            // right-to-left layouts.
            if (config.applyPadding && !usesInsetPadding()) {
                it.setPadding(
                    it.paddingStart,
                    it.paddingTop,
                    it.paddingEnd,
                    config.bottomPadding
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops pending padding and map push or pop calls so none run after destroy.
        handler.removeCallbacksAndMessages(null)
    }

    @get:JvmName("isMainContainerView")
    protected val isMainContainer: Boolean
        get() {
            // Main and overlay detection rely on the parent container id. Both are false while
            // there is no view or parent.
            val parent = view?.parent as? ViewGroup ?: return false
            return parent.id == R.id.main_fragment_container
        }

    @get:JvmName("isOverlayContainerView")
    protected val isOverlayContainer: Boolean
        get() {
            val parent = view?.parent as? ViewGroup ?: return false
            return parent.id == R.id.main_fragment_container_overlay
        }

    open val isBottomBarItem: Boolean
        get() = bottomBarItem

    open fun collapseMap() {
        mapListener?.setCollapsed(false)
    }

    protected fun setupToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
        this.toolbar?.setNavigationIcon(
                if (isBottomBarItem) R.drawable.ic_menu_24dp else R.drawable.ic_arrow_back_24dp
        )
        this.toolbar?.setNavigationContentDescription(
            if (isBottomBarItem) com.zendelix.navigation.R.string.accessibility_menu
            else com.zendelix.navigation.R.string.back
        )
        this.toolbar?.title = title
        toolbar?.setTitleTextColor(ContextCompat.getColor(requireContext(),  com.zendelix.navigation.R.color.customer_colors__app_bar_text))
        this.toolbar?.setNavigationOnClickListener(this::onNavigationClick)

        val menuId = arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
        // 0 is the default and means no menu. Only positive ids are inflated.
        if (menuId > 0) {
            this.toolbar?.inflateMenu(menuId)
        }

        this.toolbar?.setOnMenuItemClickListener(this::onMenuItemSelected)
    }

    private fun onNavigationClick(view: View) {
        if (!FragmentUtils.isAlive(this)) return

        // Back pops the child stack first. Leaving the fragment only happens when that stack is
        // empty.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            navigateBack()
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return NavigationHelper.handleMenuItem(this, item)
    }

    /** Set the subtitle of the toolbar. */
    protected open fun setSubtitle(subtitle: String?) {
        this.toolbar?.subtitle = subtitle
    }

    fun requestMapResult(resultListener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!FragmentUtils.isAlive(this)) {
            return // Waiting for the map is futile if this fragment has been destroyed
        }

        // Wait for the map to deliver its result
        this.mapListener?.setResultListener(ResultListener { deliverMapResult(resultListener, it) })
    }

    private fun deliverMapResult(
            resultListener: ResultListener<MapBoxFragment.MapInteraction>,
            mapInteraction: MapBoxFragment.MapInteraction
    ) {
        if (!FragmentUtils.isAlive(this)) {
            return // Waiting for the map is futile if this fragment has been destroyed
        }

        resultListener.onResult(mapInteraction)
    }

    override fun onFragmentClosed(fragment: BaseFragment) {
        if (!FragmentUtils.isAlive(this)) {
            return // This fragment is not connected to the activity anymore
        }

        childFragmentManager.popBackStack()
    }

    open fun navigateBack() {
        hideKeyboard()

        val listener = parentListener
        // In the main container a bottom bar item opens the drawer and any other item goes back.
        // The overlay always goes back. A nested fragment asks its parent listener, whose
        // onFragmentClosed pops its own child stack.
        if (isMainContainer) {
            if (isBottomBarItem) {
                host?.openDrawer()
            } else {
                navigator?.handleBack()
            }
        } else if (isOverlayContainer) {
            navigator?.handleBack()

        } else {
            listener?.onFragmentClosed(this)
        }
    }

    override fun onShowMap() {
        // Posted rather than run inline. The isResumed check below means no transaction is
        // committed after the state is saved, which would throw.
        handler.post(this::pushMapFragment)
    }

    private fun pushMapFragment() {
        if (FragmentUtils.isAlive(this) && isResumed) {
            childFragmentManager.beginTransaction()
                    .add(MapHostFragment(), null)
                    .addToBackStack(null)
                    .commit()
        }
    }

    override fun onHideMap() {
        handler.post(this::popFragment)
    }

    private fun popFragment() {
        if (FragmentUtils.isAlive(this) && isResumed) {
            childFragmentManager.popBackStack()
        }
    }

    /**
     * Returning true removes the intent data from the arguments. Returning false keeps it for the
     * next resume.
     */
    open fun handleIntentData(intentData: Bundle): Boolean {
        // Return true if the intent data has been handled, otherwise false
        return false
    }

    /**
     * Whether navigating up is allowed. Override to disable.
     */
    open fun allowsNavigationUp(): Boolean {
        return true
    }

    /**
     * If `true`, the bottom padding of the [NavigationConfig] is not applied to the view.
     */
    protected open fun usesInsetPadding(): Boolean {
        return false
    }

    companion object
}
