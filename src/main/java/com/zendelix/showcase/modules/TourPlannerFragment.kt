/*
 * Drives an interactive tour planner on top of a map. Taps, drags, long presses, search
 * suggestions and tool-card buttons become calls on TourPlannerViewModel, which holds the route,
 * the undo and redo history, and the loading status. Every Tour the view model emits passes
 * through the tour property setter, which redraws points, segments and path, refreshes the
 * elevation profile, and switches between help text and save or track buttons. The status LiveData
 * gates the controls, so edits are ignored while routing is BUSY. Dialogs are routed by tag
 * through onDialogResult, and child fragments are added once and found again by tag after
 * recreation.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.alpenverein.R
import com.zendelix.format.DateFormatHelper as Formatter
import com.zendelix.framework.util.DimensionUtils
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.architecture.LoginChecker
import com.zendelix.showcase.architecture.map.MapOverlayController
import com.zendelix.showcase.architecture.preferences.MapLayerPreferences
import com.zendelix.showcase.content.picker.CategoryPickerFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.content.waypoint.ContentWaypointDetailFragment
import com.zendelix.showcase.announcements.NavigationEnabler as FeatureFlags
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.HapticUtils
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.UiUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.framework.icons.FragmentUtils
import com.zendelix.showcase.framework.icons.LiveDataUtils
import com.zendelix.showcase.framework.util.LocationUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.features.MapFeatures
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.location.TourPlannerUtils as SegmentUtils
import com.zendelix.showcase.tourplanner.TourPlannerSegmentsFragment
import com.zendelix.showcase.location.TourPlannerViewModel
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.trackrecorder.TrackRecorder
import android.app.Activity
import com.zendelix.showcase.framework.ModuleResultListener
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import kotlin.jvm.JvmStatic

/**
 * Implements the listener interfaces so that child fragments, dialogs, the tools card and the map
 * call it directly. As Observer<Tour?> it is passed to openTour's LiveData in onActivityCreated.
 */
class TourPlannerFragment :
    BaseMapFragment(),
    Observer<Tour?>,
    CategoryPickerFragment.CategoryPickerListener,
    ContentWaypointDetailFragment.ContentWaypointDetailFragmentCallback,
    AlertDialogFragment.ChoiceDialogListener,
    ToolsCardView.ToolsCardViewActionListener,
    BaseFragment.IBackPressedListener,
    SuggestPickerFragment.SuggestPickerListener,
    SearchBarFragment.SearchBarListener,
    SuggestFragment.SuggestListener,
    TourPlannerSegmentsFragment.TourPlannerSegmentsListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this) and set in onCreate. The tour setter
     * and the view setup read it, so neither may run before onCreate.
     */
    private lateinit var viewModel: TourPlannerViewModel

    private lateinit var formatter: Formatter

    /**
     * Holds the don't-show-again choices for the first-launch and beeline dialogs; null until
     * onCreateView creates it.
     */
    private var settings: DialogSettings? = null

    /**
     * Internal so that DialogResultHandler can reset the search bar after a cancelled result.
     */
    internal var searchFragment: SearchBarFragment? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var segmentsFragment: TourPlannerSegmentsFragment? = null
    private var suggestFragment: SuggestFragment? = null
    private var toolbar: Toolbar? = null

    /**
     * Internal so that HideOnEndListener and ElevationProfileListener can fade or hide it.
     */
    internal var toolsCardView: ToolsCardView? = null
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    private var saveButton: StandardButton? = null
    private var startTrackingButton: StandardButton? = null

    /**
     * Assigning this property redraws the planner; onChanged and updateTour route every observed
     * tour through here.
     */
    private var tour: Tour? = null
        set(value) {
            // Read before the assignment, so the start and end arguments are applied only on the
            // first non-null tour and not on later updates.
            val hadNoTour = (field == null)

            field = value

            if (value != null) {
                if (hadNoTour) {
                    // When the view model already has undo or redo history, the starting and end
                    // points are not added again; for example, points added earlier are not
                    // duplicated when the tour reappears.
                    if (!viewModel.canUndo() && !viewModel.canRedo()) {
                        // The start point is queued before the end point. Both go through
                        // runAfterLoginCheck, which asks for a login only once the tour already
                        // has two or more segments.
                        arguments?.getParcelable<ApiLocationWrapper>("starting_point")?.value()
                                ?.let { point ->
                                    runAfterLoginCheck { viewModel.addLocation(point) }
                                }

                        arguments?.getParcelable<ApiLocationWrapper>("end_point")?.value()
                                ?.let { point ->
                                    runAfterLoginCheck { viewModel.addLocation(point) }
                                }
                    }
                }

                toolsCardView?.visibility = View.VISIBLE
                toolsCardView?.let {
                    // The card is clickable only when it is fully opaque and the status is IDLE. A
                    // card that defaultMapConfig faded to alpha 0 stays VISIBLE but ignores taps.
                    it.isClickable = toolsCardView?.alpha == 1.0f
                            && viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.IDLE
                }
                // Half opacity marks undo or redo as unavailable; the action view is still drawn.
                toolsCardView?.findView(ToolAction.UNDO.name)?.alpha =
                        if (viewModel.canUndo()) 1.0f else 0.5f
                toolsCardView?.findView(ToolAction.REDO.name)?.alpha =
                        if (!viewModel.canRedo()) 0.5f else 1.0f

                // A tour with a length greater than 0 shows the save and track buttons and the
                // reset or reverse menu; a null or zero length shows the help text. Each branch
                // acts only while the other container is GONE, so the menu is not inflated or
                // cleared again on every update.
                if ((value.metrics?.length ?: 0) > 0) {
                    if (actionLayoutButtonContainer?.visibility == View.GONE) {
                        actionLayoutHelpContainer?.visibility = View.GONE
                        actionLayoutButtonContainer?.visibility = View.VISIBLE

                        // With navigation tabs the menu goes into the toolbar and is handled by
                        // onMenuItemSelected; otherwise the search bar hosts the menu.
                        if (hasNavigationTabs()) {
                            toolbar?.inflateMenu(R.menu.tour_planner_menu)
                            toolbar?.setOnMenuItemClickListener { onMenuItemSelected(it) }
                        } else {
                            searchFragment?.setupMenu(R.menu.tour_planner_menu)
                        }
                    }
                } else {
                    if (actionLayoutHelpContainer?.visibility == View.GONE) {
                        actionLayoutHelpContainer?.visibility = View.VISIBLE
                        actionLayoutButtonContainer?.visibility = View.GONE

                        if (hasNavigationTabs()) {
                            toolbar?.menu?.clear()
                        } else {
                            searchFragment?.clearMenu()
                        }
                    }
                }

                // The map presenter is shown only when the profile turns visible, not on each
                // later tour update.
                if (elevationProfileView?.visibility != View.VISIBLE) {
                    elevationProfileView?.visibility = View.VISIBLE
                    mapPresenter.show()
                }
                elevationProfileView?.databind(
                        oa,
                        OAGlide.with(this@TourPlannerFragment),
                        formatter,
                        value
                )

                // Tours labelled PLAN are saved as drafts, so the button text changes to match.
                saveButton?.setText(
                        if (value.hasLabel(Label.PLAN)) R.string.save_draft else R.string.save
                )

                val isIdle =
                        (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.IDLE)

                // Save and track are enabled when there are unsaved changes or the tour is valid,
                // and only while IDLE. The status observer in onActivityCreated applies the same
                // rule when the status changes.
                saveButton?.let {
                    it.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.isTourValid()) && isIdle
                }
                startTrackingButton?.let {
                    it.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.isTourValid()) && isIdle
                }

                // Pairs each segment point snippet with its map feature, passing the snippet's
                // list position; for example, the third snippet gets index 2.
                val pointSnippetsBySegmentPoint = viewModel
                        .segmentSnippets
                        .mapIndexed { index, snippet ->
                            snippet to MapFeatures.fromPointSnippet(requireContext(), index, snippet)
                        }
                        .toMap()

                // Null when the tour has no path; that null is handed to the overlay controller as
                // well.
                val segmentSnippetsBySegment = value.path?.segments
                        ?.associateWith {
                            MapFeatures.fromSegment(requireContext(), it)
                        }

                // The original path becomes one GeoJSON feature keyed by the tour itself.
                val tourGeoJsonSnippet = value.path?.original
                        ?.let { originalPath ->
                            mapOf((value as OoiDetailed) to MapFeatures.fromGeoJson(originalPath.asGeoJson()))
                        }

                mapOverlayController.setPointSnippets(pointSnippetsBySegmentPoint)
                mapOverlayController.setSegmentSnippets(segmentSnippetsBySegment)
                mapOverlayController.setTourPath(tourGeoJsonSnippet)
            } else {
                // A null tour hides both bottom containers, so neither help text nor buttons
                // remain.
                actionLayoutHelpContainer?.visibility = View.GONE
                actionLayoutButtonContainer?.visibility = View.GONE
            }
        }

    private var mapListSwitchButton: FloatingActionButton? = null

    private var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null

    /**
     * True only when this fragment switched the alerts layer on itself, so that onDestroy switches
     * off only what it enabled. The flag is saved across recreation.
     */
    private var autoEnabledAlertsLayer = false

    /**
     * Lazy, so one listener instance is created, and onCreateView can remove and re-add that same
     * instance on each view creation.
     */
    private val backStackListener by lazy {
        DialogResultHandler(this).createListener("suggest_fragment")
    }

    /**
     * Each tour emitted by openTour's LiveData goes through updateTour into the tour setter.
     */
    override fun onChanged(t: Tour?) {
        updateTour(t)
    }

    /**
     * Builds the map configuration for the current container. As a side effect, it animates the
     * FAB, tools card and action layout to match, so it also drives their visibility.
     */
    override fun defaultMapConfig(): MapConfig {
        val builder = super.defaultMapConfig().toBuilder()

        // The planner fills the main container without its map only while the host shows no map.
        val listener = mapListener
        // The planner counts as the main container only if a map listener exists and reports that
        // no map is shown; a null listener gives false.
        val isMainContainer = (listener != null && !listener.isMapShown)
        val isOverlayContainer = isOverlayContainer
        val wantsFullMap = isMainContainer || isBottomBarItem

        // Cancels any running FAB animation, then fades the FAB out when the full map is wanted,
        // or fades it in and offsets it by the builder's FAB translation.
        mapListSwitchButton?.apply {
            animate()?.apply {
                cancel()

                alpha(if (wantsFullMap) 0.0f else 1.0f)
                translationY(if (wantsFullMap) 0f else builder.fabTranslationY(activity).toFloat())
            }
        }

        // Extra bottom padding equals the action layout height only when there are no navigation
        // tabs and no inset padding.
        val additionalPaddingBottom = if (hasNavigationTabs() || usesInsetPadding()) {
            0
        } else {
            requireContext().resources.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height)
        }

        // In overlay or main containers the base padding stays as it is. Otherwise the extra
        // padding is added; for example, a base of 48 px plus a 64 px action layout gives 112 px.
        // The map's own controls are switched off.
        builder
                .setBottomPadding(if (isOverlayContainer || isMainContainer) builder.getBottomPadding() else builder.getBottomPadding() + additionalPaddingBottom)
                .setControlsMode(4)
                .setControlsEnabled(false)

        // Search counts as active while the suggestion list is shown or a suggest picker is
        // attached; the tools card is hidden during search.
        val isSearchActive = (suggestFragment?.isHidden == false)
                || childFragmentManager.findFragmentByTag("suggest_picker_fragment") != null
        val actionButtonOffset =
                actionLayoutHelpContainer?.measuredHeight ?: DimensionUtils.dpToPx(requireContext(), 30.0f)
        val toolsButtonOffset = toolsCardView?.measuredHeight

        val toolsCardViewAlpha: Float
        val toolbarTranslationX: Float
        val toolsCardTranslationY: Float
        // In the main container the card is hidden and not moved.
        if (isMainContainer) {
            toolsCardViewAlpha = 0.0f
            toolbarTranslationX = 0.0f
            toolsCardTranslationY = 0.0f
        } else {
            // Otherwise the card is hidden during search or in an overlay. It is lifted by the
            // bottom inset or the bottom padding, and shifted right by half the start padding; for
            // example, a start padding of 40 px gives 20 px.
            toolsCardViewAlpha = if (isSearchActive || isOverlayContainer) 0.0f else 1.0f
            toolsCardTranslationY = (if (usesInsetPadding()) {
                DimensionUtils.bottomInset(requireContext())
            } else {
                builder.getBottomPadding()
            }).toFloat()
            toolbarTranslationX = builder.paddingStart() / 2.0f
        }

        // Clickability follows the target alpha rather than the current one, because the fade
        // below is still running.
        toolsCardView?.isClickable = toolsCardViewAlpha == 1.0f
                && viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.IDLE

        // Cancelling first keeps an earlier, unfinished animation from finishing over this one.
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
                ?.alpha(toolsCardViewAlpha)
                ?.translationX(toolbarTranslationX)
                ?.translationY(-toolsCardTranslationY)
                ?.start()

        // In overlay or main containers the action layout fades out and slides down by its own
        // measured height. Before the first layout that height is 0, so it only fades.
        actionLayout
                ?.let {
                    it.animate()?.cancel()
                    it.animate()
                            ?.alpha(if (isOverlayContainer || isMainContainer) 0.0f else 1.0f)
                            ?.translationY(if (isOverlayContainer || isMainContainer) it.measuredHeight.toFloat() else 0.0f)
                            ?.start()
                }

        return builder.build()
    }

    companion object {

        /**
         * Dialog tags and settings keys; onDialogResult matches dialogs by these tags.
         */
        private const val ST_START_TRACKING_DIALOG = "tour_planner_start_tracking"
        const val ST_TOUR_FIRST_LAUNCH_DIALOG = "tour_planner_first_launch"
        const val ST_TOUR_BEELINE_ENABLED = "tour_planner_beeline_enabled"

        private const val RESET_DIALOG_TAG = "reset_dialog"
        private const val LOGIN_BARRIER_TAG = "tour_planner_login_barrier"

        /**
         * Duration in milliseconds of the tools card fade tied to the elevation profile.
         */
        private const val ELEVATION_PROFILE_DISABLE_DURATION = 200

        // Categories for which snapping to ways is switched off
        private val routingCategories =
                arrayOf("canyoning", "waterHiking", "kayak")

        @JvmStatic
        fun newInstance(): TourPlannerFragment {
            return newInstance(ooiId = null)
        }

        @JvmStatic
        fun newInstance(startingPoint: ApiLocation): TourPlannerFragment {
            return newInstance(ooiId = null, startingPoint = startingPoint)
        }

        @JvmStatic
        fun newInstance(
                startingPoint: ApiLocation,
                endPoint: ApiLocation
        ): TourPlannerFragment {
            return newInstance(ooiId = null, startingPoint = startingPoint, endPoint = endPoint)
        }

        /**
         * editingMode defaults to whether an ooiId was given, so opening an existing tour edits it
         * unless the caller says otherwise. The points are stored as ApiLocationWrapper
         * parcelables, and the tour setter reads them back under the same keys.
         */
        @JvmStatic
        fun newInstance(
                ooiId: String? = null,
                startingPoint: ApiLocation? = null,
                endPoint: ApiLocation? = null,
                editingMode: Boolean = ooiId != null
        ): TourPlannerFragment {
            val fragment = TourPlannerFragment()

            val args = Bundle()
            args.putInt("module_title_id", R.string.tourplanner)
            ooiId?.let { args.putString("ooi_id", it) }
            startingPoint?.let { args.putParcelable("starting_point", ApiLocationWrapper(it)) }
            endPoint?.let { args.putParcelable("end_point", ApiLocationWrapper(it)) }
            args.putBoolean("editing_mode", editingMode)

            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here, before onCreateView, because the view setup calls isUseRouting.
        viewModel = ViewModelProvider(this).get(TourPlannerViewModel::class.java)
        formatter = Formatter.create(requireContext())

        // Only a fresh start turns the alerts layer on, and it is marked as auto-enabled only if
        // it was off before. After recreation, the saved flag is restored instead.
        if (savedInstanceState == null) {
            // Auto enable layer for alerts/issues
            val mapLayers = MapLayerPreferences
                    .from(requireActivity().application)
            if (!mapLayers.isAlertsLayerEnabled()) {
                mapLayers.setAlertsLayerEnabled(true)
                autoEnabledAlertsLayer = true
            }
        } else {
            autoEnabledAlertsLayer = savedInstanceState.getBoolean("auto_enabled_alerts_layer")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = ViewFinder.inflate(R.layout.fragment_tour_planner_module, inflater, container)

        toolbar = layout.find<View>(R.id.app_bar_end).findViewById(R.id.toolbar)

        // Simplification is switched off for this profile, and the listener fades the tools card
        // as the profile expands or collapses.
        elevationProfileView =
                layout.find(R.id.elevation_profile_view) as OoiElevationProfileView?
        elevationProfileView?.also {
            it.setSimplificationEnabled(false)
            it.addListener(ElevationProfileListener(this))
        }

        // Starts fully transparent; defaultMapConfig fades it in when the full map is not wanted.
        mapListSwitchButton = layout.find(R.id.fab_map_list_switch) as FloatingActionButton?
        mapListSwitchButton?.alpha = 0.0f

        // Action ids are ToolAction names, so onActionClicked turns them back into actions with
        // ToolAction.from. The category icon here is replaced once the view model's category
        // arrives.
        toolsCardView = layout.find(R.id.tools_card_view) as ToolsCardView?
        // set the correct drawable in onActivityCreated() (from Category)
        toolsCardView?.addAction(
                R.drawable.ic_tour_planner_default_category,
                ToolAction.SELECT_CATEGORY.name,
                isEnabled = true
        )
        toolsCardView?.addAction(
                R.drawable.ic_undo_white_24dp,
                ToolAction.UNDO.name
        )
        toolsCardView?.addAction(
                R.drawable.ic_redo_white_24dp,
                ToolAction.REDO.name
        )
        // The magnet icon shows the current routing mode; TOGGLE_ROUTING_ENGINE swaps it later.
        toolsCardView?.addAction(
                if (viewModel.isUseRouting()) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white,
                ToolAction.TOGGLE_ROUTING_ENGINE.name
        )
        toolsCardView?.setActionListener(this)
        toolsCardView?.isClickable = true

        actionLayout = layout.find(R.id.action_layout)
        actionLayoutHelpContainer = layout.find(R.id.action_layout_help_container)
        actionLayoutHelpContainer?.isSelected = true
        actionLayoutButtonContainer = layout.find(R.id.action_layout_button_container)
        saveButton = layout.find(R.id.button_save) as StandardButton?
        saveButton?.setOnClickListener { onSaveClicked() }

        // Hidden when track recording is disabled in resources; with navigation enabled, it is
        // labelled as start navigation instead.
        startTrackingButton = layout.find(R.id.button_start_tracking) as StandardButton?
        startTrackingButton?.visibility =
                if (resources.getBoolean(R.bool.track_recorder__enabled)) View.VISIBLE else View.GONE
        startTrackingButton?.setOnClickListener { onStartTrackingClicked() }
        if (FeatureFlags.isNavigationEnabled(requireContext())) {
            startTrackingButton?.setText(R.string.routeplanner_startnav)
        }

        // A search fragment found by tag means the child fragments survived recreation. They are
        // then looked up rather than added again, which would duplicate them.
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchBarFragment
        if (searchFragment == null) {
            segmentsFragment = TourPlannerSegmentsFragment.newInstance()

            // Tours and free-text queries are removed from the suggestion types.
            val suggestTypes = Suggestion.Type.values().toHashSet()
            suggestTypes.remove(Suggestion.Type.TOUR)
            suggestTypes.remove(Suggestion.Type.QUERY)

            val query = SuggestQuery.builder().types(suggestTypes).build()
            suggestFragment = SuggestFragment.newInstance(query, false, true, false)

            searchFragment = SearchBarFragment.newInstance(
                    getString(R.string.search_placeholder),
                    null,
                    !usesInsetPadding(),
                    true,
                    false
            )

            // commitNow adds the children synchronously, so they can be found by tag right away.
            // The suggest fragment starts hidden until the search bar opens it.
            if (segmentsFragment != null
                    && searchFragment != null
                    && suggestFragment != null
                    && FragmentUtils.isAlive(this)) {

                childFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container_way_point_list, segmentsFragment!!, "way_points_fragment")
                        .add(R.id.fragment_container_app_bar_start, searchFragment!!, "search_fragment")
                        .add(R.id.fragment_container_suggest, suggestFragment!!, "suggest_fragment")
                        .hide(suggestFragment!!)
                        .commitNow()
            }
        } else {
            // These hard casts throw if a tag is missing, so all three children must have been
            // added together as in the branch above.
            suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as SuggestFragment
            segmentsFragment = childFragmentManager.findFragmentByTag("way_points_fragment") as TourPlannerSegmentsFragment
        }

        // Removing before adding keeps exactly one registration of the lazy listener, even when
        // the view is created again.
        childFragmentManager.removeOnBackStackChangedListener(backStackListener)
        childFragmentManager.addOnBackStackChangedListener(backStackListener)

        val waypointBottomSheet = layout.find(R.id.fragment_container_way_point_list) as FrameLayout

        bottomSheetBehavior = BottomSheetBehavior.from(waypointBottomSheet)
        bottomSheetBehavior?.setHideable(true)
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

                when (newState) {
                    // When the sheet becomes hidden, for example after a swipe down, the map tab
                    // is selected.
                    BottomSheetBehavior.STATE_HIDDEN -> tabController.selectTab("navigation_item_map", true)
                    else -> {
                        // Do nothing
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // With tabs, the list is a fixed sheet: not draggable, expanded, and with a peek height of
        // the full display height.
        if (hasNavigationTabs()) {
            bottomSheetBehavior?.setDraggable(false)
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

            bottomSheetBehavior?.setPeekHeight(
                    context?.resources?.displayMetrics?.heightPixels ?: 0
            )
        } else {
            bottomSheetBehavior?.setDraggable(true)
        }

        // Without tabs, the list tab expands the sheet and any other tab hides it, and the segment
        // list's userVisibleHint follows. With tabs, this listener does nothing.
        setOnNavigationItemSelectedListener { itemId, _ ->
            if (!hasNavigationTabs()) {
                if (itemId == "item_list") {
                    if (segmentsFragment?.userVisibleHint == false) {
                        segmentsFragment?.userVisibleHint = true
                    }
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
                } else {
                    if (segmentsFragment?.userVisibleHint == true) {
                        segmentsFragment?.userVisibleHint = false
                    }
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
                }
            }
        }

        settings = DialogSettings(requireActivity().applicationContext).apply {
            // Shown only on a fresh start and only until the user ticks the checkbox; the
            // ST_TOUR_FIRST_LAUNCH_DIALOG branch of onDialogResult stores that choice.
            if (savedInstanceState == null && this.shouldShow("tour_planner_first_launch_dialog")) {
                val firstLaunchText = resources.getString(R.string.alert_routeplanner_firstlaunch_head)
                val firstLaunchMessage = resources.getString(R.string.alert_routeplanner_firstlaunch_text)

                AlertDialogFragment.builder()
                        .title(firstLaunchText)
                        .message(firstLaunchMessage)
                        .positiveButton(resources.getString(R.string.ok))
                        .cancelable(true)
                        .cancelOnTouchOutside(true)
                        .checkboxEnabled(true)
                        .checkboxText(resources.getString(R.string.notShowAnymore))
                        .build()
                        .let { showDialog(
                                it,
                                ST_TOUR_FIRST_LAUNCH_DIALOG
                        )
                        }
            }
        }

        // Shows the map presenter after the first layout pass, once the views have sizes. The
        // listener removes itself first, so this runs once per view.
        layout.root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layout.root.viewTreeObserver.removeOnGlobalLayoutListener(this)

                mapPresenter.show()
            }
        })

        setListContainer(layout.find(R.id.fragment_container_list))

        return layout.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Drives the controls from the loading status. ERROR or a null status leaves save and
        // track enabled but the tools unclickable. BUSY disables save, track and the tools and
        // enables the search action. IDLE applies the same enabling rule as the tour setter.
        viewModel.statusLiveData.observe(
                safeViewLifecycleOwner,
                Observer<MapViewModel.TrackLoadingState?> { state ->
                    when (state) {
                        MapViewModel.TrackLoadingState.ERROR, null -> {
                            searchFragment?.setActionButtonEnabled(false)
                            saveButton?.isEnabled = true
                            startTrackingButton?.isEnabled = true
                            toolsCardView?.isClickable = false
                        }
                        MapViewModel.TrackLoadingState.BUSY -> {
                            searchFragment?.setActionButtonEnabled(true)
                            saveButton?.isEnabled = false
                            startTrackingButton?.isEnabled = false
                            toolsCardView?.isClickable = false
                        }
                        MapViewModel.TrackLoadingState.IDLE -> {
                            searchFragment?.setActionButtonEnabled(false)
                            saveButton?.let {
                                it.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.isTourValid())
                            }
                            startTrackingButton?.let {
                                it.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.isTourValid())
                            }
                            toolsCardView?.let {
                                // Clickable only if the card is fully opaque, so a faded card
                                // stays unclickable.
                                it.isClickable = (toolsCardView?.alpha == 1.0f)
                            }
                        }
                    }
                }
        )
        // A category can change the routing mode. Categories whose routing name is in
        // routingCategories switch snap-to-ways off, and any other CategoryTree switches it on.
        // The toggle goes through onActionClicked, so the icon and the beeline hint follow.
        viewModel.tourPlannerCategory.observe(
                safeViewLifecycleOwner,
                Observer<Category?> {
                    if (it is CategoryTree) {
                        if (routingCategories.contains(it.routing?.categoryName)) {
                            if (viewModel.isUseRouting()) {
                                onActionClicked(ToolAction.TOGGLE_ROUTING_ENGINE.name)
                            }
                        } else {
                            if (!viewModel.isUseRouting()) {
                                onActionClicked(ToolAction.TOGGLE_ROUTING_ENGINE.name)
                            }
                        }
                    }

                    // The category icon is loaded into the SELECT_CATEGORY action only if that
                    // view is an ImageView; a category without an icon id leaves the icon as it
                    // is.
                    it?.icon?.id?.let { iconId ->
                        toolsCardView
                                ?.findView(ToolAction.SELECT_CATEGORY.name)
                                ?.let { selectCategoryView ->
                                    if (selectCategoryView is ImageView) {
                                        OAGlide.with(this@TourPlannerFragment)
                                                .load(OAImage.builder(iconId).build())
                                                .into(object : com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                                                    override fun onResourceReady(
                                                            resource: Drawable,
                                                            transition: com.bumptech.glide.request.transition.Transition<in Drawable>?
                                                    ) {
                                                        selectCategoryView.setImageDrawable(resource)
                                                    }
                                                })
                                    }
                                }
                    }
                }
        )

        val isEdit = arguments?.getBoolean("editing_mode", false) ?: false
        // This fragment is the observer, so each tour emitted for this id goes to onChanged and
        // then to the tour setter.
        viewModel.openTour(arguments?.getString("ooi_id"), isEdit).observe(safeViewLifecycleOwner, this)

        // The camera moves only when the map is in view, that is with tabs or with the list not
        // visible to the user; otherwise the list shows the selection. A bounding box takes
        // precedence over a single location.
        viewModel.loadingEventLiveData.observe(
                safeViewLifecycleOwner,
                Observer { cameraTarget ->
                    requestMapResult { map ->
                        if (hasNavigationTabs() || segmentsFragment?.userVisibleHint == false) {
                            val bounds = cameraTarget?.bbox
                            val location = cameraTarget?.location
                            if (bounds != null) {
                                map.moveTo(bounds)
                            } else if (location != null) {
                                map.moveTo(location)
                            }
                        } else {
                            segmentsFragment?.showSelection(true)
                        }
                    }
                }
        )
        // Exit actions leave the planner for the next screen. closeFragment runs first and does
        // nothing when the planner is a bottom bar item, so the planner then stays under the new
        // screen.
        viewModel.exitActionLiveData.observe(
                safeViewLifecycleOwner,
                Observer { action ->
                    when (action) {
                        TourPlannerViewModel.ExitAction.EDIT_TOUR -> {
                            tour?.let {
                                closeFragment()
                                // Uses the local id when SyncUtils returns one, and the tour's id
                                // otherwise.
                                navigator?.open(
                                        TourEditorModule.newInstance(com.zendelix.sdk.api.sync.SyncUtils.getLocalId(it) ?: it.id, TourEditorModule.TourEditorMode.TOUR_PLANNER),
                                        null
                                )
                            }
                        }
                        TourPlannerViewModel.ExitAction.NAVIGATION,
                        TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD,
                        TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE,
                        TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE_DISCARD -> {
                            tour?.let {
                                closeFragment()
                                // NAVIGATION mode needs both the feature flag and a navigation
                                // action. For example, NAVIGATION with the flag off still starts
                                // the recorder in TEMPLATE mode.
                                val mode = if (FeatureFlags.isNavigationEnabled(requireContext())
                                        && (action == TourPlannerViewModel.ExitAction.NAVIGATION
                                                || action == TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD)) {
                                    TrackRecorder.TemplateMode.NAVIGATION
                                } else {
                                    TrackRecorder.TemplateMode.TEMPLATE
                                }
                                // True only for the two _DISCARD actions.
                                val discard = action == TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD
                                        || action == TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE_DISCARD
                                val trackRecorderFragment = TrackRecorderModuleFragment.newInstance(
                                        requireContext(),
                                        null,
                                        mode,
                                        com.zendelix.sdk.api.sync.SyncUtils.getLocalId(it) ?: it.id,
                                        discard,
                                        true
                                )
                                // The recorder's arguments travel as intent extras to
                                // switchToModule. If switching does not succeed, the recorder
                                // fragment is opened directly.
                                val intent = Intent()
                                trackRecorderFragment.arguments?.let { args -> intent.putExtras(args) }
                                if (navigator?.switchToModule("track_recorder", intent) != true) {
                                    navigator?.open(trackRecorderFragment, null)
                                }
                            }
                        }
                        TourPlannerViewModel.ExitAction.CLOSE -> closeFragment()
                        else -> {
                        }
                    }
                }
        )
        // A routing failure shows a long toast; a missing network shows a short one.
        viewModel.routingErrorEventLiveData.observe(
                safeViewLifecycleOwner,
                Observer { resource ->
                    when (resource) {
                        TourPlannerViewModel.RoutingError.ROUTING_ERROR ->
                            Toast.makeText(context, R.string.no_routing_server_connect, Toast.LENGTH_LONG).show()

                        TourPlannerViewModel.RoutingError.ROUTING_ERROR_NO_NETWORK ->
                            Toast.makeText(context, R.string.alert_routeplanner_noconnection_text, Toast.LENGTH_SHORT)
                                    .show()
                    }
                }
        )
    }

    /**
     * Stores the alerts-layer flag so that onCreate can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("auto_enabled_alerts_layer", autoEnabledAlertsLayer)

        super.onSaveInstanceState(outState)
    }

    /**
     * Turns the alerts layer off only if this planner turned it on, the layer is still on, and the
     * activity is not just being recreated for a configuration change.
     */
    override fun onDestroy() {
        val mapLayers = MapLayerPreferences.from(requireActivity().application)
        if (autoEnabledAlertsLayer && mapLayers.isAlertsLayerEnabled()
                && activity?.isChangingConfigurations != true) {
            mapLayers.setAlertsLayerEnabled(false)
        }

        super.onDestroy()
    }

    /**
     * Base handling comes first; only if it declines does an unsaved-changes dialog consume the
     * back press.
     */
    override fun handleBackPressed(): Boolean {
        return super.handleBackPressed() || showExitDialogIfNeeded()
    }

    private fun showExitDialogIfNeeded(): Boolean {
        if (viewModel.hasUnsavedChanges()) {
            // In the exit_dialog branch of onDialogResult, yes saves, no closes without saving,
            // and cancel only dismisses.
            val fragment = AlertDialogFragment.builder()
                    .message(resources.getString(R.string.alert_closing_routeplanner_text))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .neutralButton(getString(R.string.cancel))
                    .build()

            showDialog(fragment, "exit_dialog")
            return true
        }
        return false
    }

    /** From the bottom bar the planner has nothing under it to go back to: it stays, under what opens next. */
    override fun closeFragment() {
        if (!isBottomBarItem) super.closeFragment()
    }

    fun updateTour(newTour: Tour?) {
        tour = newTour
    }

    /**
     * The tab ids match the strings that the navigation listener checks and that selectTab
     * receives.
     */
    override fun createNavigationTabs(): BaseMapFragment.TabAdapter {
        val listItem = BaseMapFragment.TabItem(
                R.string.list,
                R.drawable.ic_listing_abc,
                "item_list"
        )
        val mapItem = BaseMapFragment.TabItem(
                R.string.map,
                R.drawable.ic_map,
                "navigation_item_map"
        )
        return FabNavigationItemHandler(mapListSwitchButton, mapItem, listItem)
    }

    /**
     * Saving needs a login. Without one, the login-barrier dialog offers to open the login. Logged
     * in with a null tour, nothing is saved.
     */
    private fun onSaveClicked() {
        LoginChecker.checkLoggedIn(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    viewModel.saveTour()
                }
            } else {
                showDialog(
                        AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_login_before_save_head))
                                .message(resources.getString(R.string.alert_routeplanner_login_before_save_text))
                                .positiveButton(getString(R.string.ok))
                                .negativeButton(getString(R.string.cancel))
                                .build(),
                        LOGIN_BARRIER_TAG
                )
            }
        }
    }

    /**
     * A logged-in user with a tour gets a confirmation whose text depends on whether app
     * navigation is enabled; both use ST_START_TRACKING_DIALOG. Without a login, a login-barrier
     * dialog with matching text appears.
     */
    private fun onStartTrackingClicked() {
        LoginChecker.checkLoggedIn(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    if (FeatureFlags.isNavigationEnabled(requireContext())) {
                        showDialog(
                                AlertDialogFragment.builder()
                                        .title(resources.getString(R.string.alert_routeplanner_startnav_head))
                                        .message(resources.getString(R.string.alert_routeplanner_startnav_text))
                                        .positiveButton(getString(R.string.button_yes))
                                        .negativeButton(getString(R.string.button_no))
                                        .neutralButton(getString(R.string.cancel))
                                        .build(),
                                ST_START_TRACKING_DIALOG
                        )
                    } else {
                        showDialog(
                                AlertDialogFragment.builder()
                                        .title(resources.getString(R.string.alert_routeplanner_usetemplate_head))
                                        .message(resources.getString(R.string.alert_routeplanner_usetemplate_text))
                                        .positiveButton(getString(R.string.button_yes))
                                        .negativeButton(getString(R.string.button_no))
                                        .neutralButton(getString(R.string.cancel))
                                        .build(),
                                ST_START_TRACKING_DIALOG
                        )
                    }
                }
            } else {
                if (FeatureFlags.isNavigationEnabled(requireContext())) {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .title(resources.getString(R.string.alert_routeplanner_login_before_navigate_head))
                                    .message(resources.getString(R.string.alert_routeplanner_login_before_navigate_text))
                                    .positiveButton(getString(R.string.ok))
                                    .negativeButton(getString(R.string.cancel))
                                    .build(),
                            LOGIN_BARRIER_TAG
                    )
                } else {
                    showDialog(
                            AlertDialogFragment.builder()
                                    .title(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_head))
                                    .message(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_text))
                                    .positiveButton(getString(R.string.ok))
                                    .negativeButton(getString(R.string.cancel))
                                    .build(),
                            LOGIN_BARRIER_TAG
                    )
                }
            }
        }
    }

    /**
     * Routes every dialog result by the dialog's tag; unknown tags go to the base class.
     */
    override fun onDialogResult(dialog: AlertDialogFragment, which: Int) {
        when (dialog.tag) {
            "exit_dialog" -> {
                dialog.dismiss()
                when (which) {
                    DialogInterface.BUTTON_NEUTRAL -> return
                    // Yes on the exit dialog takes the same login-checked path as the save button.
                    DialogInterface.BUTTON_POSITIVE -> onSaveClicked()
                    DialogInterface.BUTTON_NEGATIVE -> closeFragment()
                }
            }

            ST_TOUR_FIRST_LAUNCH_DIALOG -> {
                if (dialog.isCheckboxChecked()) {
                    settings?.setDontShowAgain("tour_planner_first_launch_dialog")
                }
                dialog.dismiss()
            }

            ST_TOUR_BEELINE_ENABLED -> {
                if (dialog.isCheckboxChecked()) {
                    settings?.setDontShowAgain("tour_planner_beeline_enable_dialog")
                }
                dialog.dismiss()
            }

            LOGIN_BARRIER_TAG -> {
                dialog.dismiss()
                when (which) {
                    // Only the positive button opens the login dialog; cancel just dismisses.
                    DialogInterface.BUTTON_POSITIVE -> NavigationHelper.showLoginDialog(this, tag = "login_dialog")
                }
            }

            RESET_DIALOG_TAG -> {
                dialog.dismiss()
                when (which) {
                    // Only a confirmed reset clears the tour.
                    DialogInterface.BUTTON_POSITIVE -> viewModel.clearTour()
                }
            }

            ST_START_TRACKING_DIALOG -> {
                dialog.dismiss()

                val appNav = FeatureFlags.isNavigationEnabled(requireContext())
                when (which) {
                    // No passes true and yes passes false as the first argument of exitWithAction.
                    // The view model answers through exitActionLiveData, handled in
                    // onActivityCreated.
                    DialogInterface.BUTTON_NEGATIVE -> {
                        tour?.let { viewModel.exitWithAction(true, appNav) }
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        tour?.let { viewModel.exitWithAction(false, appNav) }
                    }
                }
            }

            "tour_planner_segment_options" -> {
                dialog.dismiss()

                // The choice data holds the segment id and the tapped point as JSON, as written by
                // onSegmentLongClicked. Missing entries end the handling silently.
                val segmentId = dialog.getChoiceData()?.getOrNull(0) ?: return
                val latLngString = dialog.getChoiceData()?.getOrNull(1) ?: return
                // Any parse failure, for example a malformed string, becomes null and ends the
                // handling.
                val point = try {
                    ObjectMappers.getSharedValidatingMapper().readValue(
                            latLngString, ApiLocation::class.java
                    )
                } catch (ex: Exception) {
                    null
                } ?: return

                // Item 0 is insert and item 1 is reroute or connect directly, in the order of the
                // titles built in onSegmentLongClicked.
                when (which) {
                    0 -> {
                        requestMapResult { map ->
                            addWaypointAtPoint(map, point, segmentId)
                        }
                    }
                    1 -> {
                        requestMapResult { map ->
                            reroutePoint(map, point, segmentId)
                        }
                    }
                }
            }

            else -> super.onDialogResult(dialog, which)
        }
    }

    private fun addWaypointAtPoint(map: MapBoxFragment.MapInteraction, point: ApiLocation, segmentId: String) {
        // The tolerance is 30 dp converted to meters at the point's latitude. For example, 2 m per
        // pixel with 30 dp being 90 px on a 3x screen gives 180 m.
        val tolerance = map.metersPerPixel(point.latitude) * DimensionUtils.dpToPx(requireContext(), 30.0f)

        viewModel.findSegmentMatch(segmentId, point, tolerance)
                ?.let { snapPoint ->
                    if (SegmentUtils.isRouted(snapPoint.segment)) {
                        // On a routed segment, the snapped point is inserted by rerouting from and
                        // to that same point; on an unrouted segment it is added as a waypoint. No
                        // match within tolerance does nothing.
                        viewModel.reroute(
                                segmentId,
                                snapPoint.snapPoint,
                                snapPoint.snapPoint,
                                tolerance
                        )
                    } else {
                        viewModel.addWaypoint(
                                segmentId,
                                snapPoint.snapPoint,
                                tolerance
                        )
                    }
                }
    }

    private fun reroutePoint(map: MapBoxFragment.MapInteraction, point: ApiLocation, segmentId: String) {
        // Same 30 dp tolerance as addWaypointAtPoint, but the raw point is inserted without
        // snapping it first.
        val tolerance = map.metersPerPixel(point.latitude) * DimensionUtils.dpToPx(requireContext(), 30.0f)
        viewModel.insertPointIntoSegment(segmentId, point, tolerance)
    }

    override fun onMapListToggled(toggle: Boolean) {
        super.onMapListToggled(toggle)

        // The FAB is tinted only where UiUtils allows it: gray when toggled on, white otherwise.
        if (!UiUtils.shouldTintFab(requireContext())) {
            return
        }

        mapListSwitchButton?.backgroundTintList = ContextCompat.getColorStateList(
                requireContext(),
                if (toggle) {
                    R.color.oa_gray_3f
                } else {
                    R.color.oa_white
                }
        )
    }

    override fun onSnippetClicked(mapFragment: MapFragment, snippet: OoiSnippet) {
        onMarkerClick(snippet, mapFragment)
        requestMapResult { map ->
            map.moveTo(snippet)
        }
    }

    /**
     * Dragging is refused while routing is BUSY, so the marker cannot be moved then.
     */
    override fun onSnippetDragStarted(mapFragment: MapFragment, snippet: OoiSnippet, start: LatLng): Boolean {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return false
        }

        HapticUtils.performClickFeedback(context)

        return true
    }

    override fun onSnippetDragEnded(mapFragment: MapFragment, snippet: OoiSnippet, start: LatLng, target: LatLng) {
        // A dragged segment point reroutes its segment from the drag start to the drop point. Any
        // other snippet moves the segment that has the snippet's id to the target.
        if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            val segmentPointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData

            if (segmentPointSnippetData != null) {
                val segmentId = segmentPointSnippetData.segmentId

                if (segmentId != null) {
                    // The reroute runs once the map is available, after the highlights and the
                    // preview are cleared.
                    requestMapResult {
                        mapOverlayController.clearHighlights()
                        closeSnippetPreview()
                        viewModel.reroute(
                                segmentId,
                                LocationUtils.toApiLocation(start),
                                LocationUtils.toApiLocation(target),
                                segmentPointSnippetData.tolerance
                        )
                    }
                }
            }
        } else {
            viewModel.updateSegmentAt(snippet.id, LocationUtils.toApiLocation(target))
        }

        HapticUtils.performClickFeedback(context)
    }

    override fun onSegmentClicked(mapFragment: MapFragment, segment: Segment, latLng: LatLng) {
        val coordinates = segment.main?.joinedCoordinates()
        // Segments with fewer than two coordinates are not tappable.
        if (coordinates == null || coordinates.size < 2) {
            return
        }

        requestMapResult { map ->
            insertPointOnSegment(map, latLng, segment)
        }
    }

    private fun insertPointOnSegment(map: MapBoxFragment.MapInteraction, latLng: LatLng, segment: Segment) {
        // Finds the nearest point on the segment within 30 dp and shows it as a preview snippet
        // instead of editing; the snippet's action buttons then perform the edit.
        val tolerance = map.metersPerPixel(latLng.latitude) * DimensionUtils.dpToPx(requireContext(), 30.0f)

        viewModel
                .findSegmentMatch(
                        segment.id,
                        LocationUtils.toApiLocation(latLng),
                        tolerance
                )
                ?.let {
                    val snippet = OoiSnippetFactory.segmentPointSnippet(requireContext(), it)

                    mapOverlayController.showSnippet(snippet)
                }
    }

    override fun onSegmentLongClicked(mapFragment: MapFragment, segment: Segment, latLng: LatLng) {
        HapticUtils.performLongPressFeedback(requireContext())
        // Two choices; the second reads reroute for routed segments and connect directly for the
        // others.
        val title = arrayOf(
                getString(R.string.tourplanner_insert),
                if (SegmentUtils.isRouted(segment)) {
                    getString(R.string.tourplanner_reroute)
                } else {
                    getString(R.string.tourplanner_connect_directly)
                }
        )

        val segmentId = segment.id
        // The location is serialized to JSON because choice data is a list of strings;
        // onDialogResult parses it back.
        val latLngString = ObjectMappers.getSharedValidatingMapper().writeValueAsString(LocationUtils.toApiLocation(latLng))
        val fragment = AlertDialogFragment.builder()
                .title(getString(R.string.options))
                .items(title.toList())
                .choiceData(listOf(segmentId, latLngString))
                .itemsEnabled(true)
                .build()

        showDialog(fragment, "tour_planner_segment_options")

    }

    override fun createSnippetActionView(mapFragment: MapFragment, snippet: OoiSnippet): View? {
        // Find possible actions for the snippet
        val possibleActions = viewModel
                .getSnippetActions(snippet)

        // No possible actions means no action view at all.
        if (possibleActions.isEmpty()) {
            return null
        }

        // Create a container
        val context = requireContext()
        val v = UiUtils.createActionContainer(context)

        // One button per action, in the order the view model returns them.
        for (action in possibleActions) {
            // Create a view with the specific action
            val actionView = when (action) {
                TourPlannerViewModel.SegmentAction.AS_START_SEGMENT -> {
                    UiUtils.createActionButton(context, R.string.tourplanner_start).apply {
                        setOnClickListener { onAsStartSegment(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.AS_NEXT_SEGMENT -> {
                    UiUtils.createActionButton(context, R.string.tourplanner_next).apply {
                        setOnClickListener { onAsNextSegment(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.DELETE_SEGMENT -> {
                    UiUtils.createActionButton(context, R.string.delete).apply {
                        setOnClickListener { onDeleteSegment(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.SPLIT_SEGMENT -> {
                    UiUtils.createActionButton(context, R.string.tourplanner_insert).apply {
                        setOnClickListener { onSplitSegment(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.INSERT_SEGMENT_POINT -> {
                    UiUtils.createActionButton(context, R.string.tourplanner_insert).apply {
                        setOnClickListener { onInsertSegmentPoint(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.DELETE_SEGMENT_POINT -> {
                    UiUtils.createActionButton(context, R.string.delete).apply {
                        setOnClickListener { onDeleteSegmentPoint(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.CREATE_WAYPOINT -> {
                    UiUtils.createActionButton(context, R.string.waypoint_create).apply {
                        setOnClickListener { onCreateWaypoint(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.EDIT_WAYPOINT -> {
                    UiUtils.createActionButton(context, R.string.edit).apply {
                        setOnClickListener { onEditWaypoint(snippet) }
                    }
                }
                TourPlannerViewModel.SegmentAction.DELETE_WAYPOINT -> {
                    UiUtils.createActionButton(context, R.string.delete).apply {
                        setOnClickListener { onDeleteWaypoint(snippet) }
                    }
                }
            }.also {
                // Add it to the container view
                v.addView(it)

                // If there is more than one child in the container view add a separator first (not for the first one)
                if (v.childCount > 1) {
                    // The separator is inserted right after the previous button. For example,
                    // three buttons end up as button, separator, button, separator, button.
                    val separator = UiUtils.createActionSeparator(context)
                    val lastChild = v.getChildAt(v.childCount - 2)
                    v.addView(separator, v.indexOfChild(lastChild) + 1)
                }
            }

        }

        return v
    }

    private fun onAsStartSegment(snippet: OoiSnippet) {
        // Each snippet action does nothing while BUSY. It clears the selection or highlights and
        // closes the preview before editing.
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()
        closeSnippetPreview()

        runAfterLoginCheck {
            // Keeps the snippet tied to the new point; onAsNextSegment drops it for OTHER
            // snippets.
            viewModel.addLocation(snippet.point!!, snippet)
        }
    }

    private fun onAsNextSegment(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()
        closeSnippetPreview()

        val s = if (snippet.type != OoiType.OTHER) snippet else null
        runAfterLoginCheck {
            viewModel.addLocation(snippet.point!!, s)
        }
    }

    private fun onDeleteSegment(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()
        closeSnippetPreview()
        viewModel.removeSegment(snippet.id)
    }

    private fun onSplitSegment(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()
        closeSnippetPreview()
        // Only segment-point snippets with a segment id can be split; any other snippet returns
        // silently.
        val segmentPointSnippetData = (snippet as? OtherSnippet)
                ?.data
                ?.let {
                    it as? SegmentPointSnippetData
                }
                ?: return
        val segmentId = segmentPointSnippetData.segmentId ?: return

        viewModel.addWaypoint(
                segmentId,
                snippet.point!!,
                segmentPointSnippetData.tolerance
        )
    }

    private fun onInsertSegmentPoint(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        val segmentPointSnippetData = (snippet as? OtherSnippet)
                ?.data
                ?.let {
                    it as? SegmentPointSnippetData
                }
                ?: return
        val segmentId = segmentPointSnippetData.segmentId ?: return

        // Reroutes through a single point, using the same location as both start and target.
        viewModel.reroute(
                segmentId,
                snippet.point!!,
                snippet.point!!,
                segmentPointSnippetData.tolerance
        )
    }

    private fun onDeleteSegmentPoint(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        val segmentPointSnippetData = (snippet as? OtherSnippet)
                ?.data
                ?.let {
                    it as? SegmentPointSnippetData
                }
                ?: return
        val segmentId = segmentPointSnippetData.segmentId ?: return

        // Removes the point through dragSegmentPoint, with the snippet's own position and
        // tolerance.
        viewModel.dragSegmentPoint(segmentId, snippet.point!!, segmentPointSnippetData.tolerance)
    }

    private fun onCreateWaypoint(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        // A new waypoint starts with the snippet's title, no description and a flag icon.
        val fragment = ContentWaypointDetailFragment.newInstance(
                ContentWaypointDetailFragment.Mode.TOURPLANNER,
                snippet.id,
                snippet.title,
                null,
                WaypointIcon.Name.FLAG,
                false
        )

        showDialog(fragment, "waypoint_bottom_sheet")
    }

    private fun onEditWaypoint(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        ((snippet as? OtherSnippet)?.data as? SegmentSnippetData)
                ?.let {
                    // Only SegmentSnippetData carries waypoint fields; any other snippet opens no
                    // editor.
                    ContentWaypointDetailFragment.newInstance(
                            ContentWaypointDetailFragment.Mode.TOURPLANNER,
                            snippet.id,
                            it.waypointTitle,
                            it.waypointDescription,
                            it.waypointIconName
                    )
                }
                ?.let {
                    showDialog(it, "waypoint_bottom_sheet")
                }
    }

    private fun onDeleteWaypoint(snippet: OoiSnippet) {
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return
        }

        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        viewModel.removeWaypoint(snippet.id)
    }

    override fun onMapClicked(mapFragment: MapFragment, point: LatLng): Boolean {
        // A map tap adds a point unless routing is BUSY; true reports the tap as handled.
        if (viewModel.statusLiveData.value == MapViewModel.TrackLoadingState.BUSY) {
            return false
        }
        HapticUtils.performClickFeedback(context)

        runAfterLoginCheck {
            viewModel.addLocation(LocationUtils.toApiLocation(point))
        }
        return true
    }

    private fun runAfterLoginCheck(growl: () -> Unit) {
        // Runs the action directly while the tour has fewer than two segments or the community is
        // not branded. For example, with two segments in a branded app, a third point needs a
        // login, and a user who is not logged in gets nothing.
        if ((tour?.path?.segments?.size ?: 0) >= 2 && resources.getBoolean(R.bool.community__branded_community)) {
            LoginChecker.checkLoggedIn(this) { isLoggedIn ->
                if (isLoggedIn) {
                    growl()
                }
            }
        } else {
            growl()
        }
    }

    override fun onActionClicked(id: String) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        // Clears highlights and the preview first, so a tool action does not leave a stale marker.
        mapOverlayController.clearHighlights()
        closeSnippetPreview()

        when (ToolAction.from(id)) {
            ToolAction.SELECT_CATEGORY -> {
                // The picker is pushed onto the child back stack, so back closes it. The category
                // tree is handed over once, when the view model's tree emits.
                val fragment = CategoryPickerFragment.builder()
                        .title(resources.getString(R.string.categories))
                        .selectedIds(CollectionUtils.wrapInSet<String?>(tour?.category?.id))
                        .options(true, true)
                        .build()

                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container_sub_module, fragment)
                        .addToBackStack(null)
                        .commit()

                LiveDataUtils.observeOnce(viewModel.tourPlannerCategoryTree, safeViewLifecycleOwner) {
                    fragment.setCategoryTree(it)
                }
            }

            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            null -> {}
            ToolAction.TOGGLE_ROUTING_ENGINE -> {
                // Toggles first and then reads the new mode for the icon. Switching to beeline
                // mode shows a hint until the user ticks its checkbox.
                viewModel.toggleRouting()

                val selectCategoryView = toolsCardView?.findView(id)
                if (selectCategoryView is ImageView) {
                    val isSnapToWays = viewModel.isUseRouting()
                    selectCategoryView.setImageResource(if (isSnapToWays) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white)

                    if (!isSnapToWays && settings?.shouldShow("tour_planner_beeline_enable_dialog") == true) {
                        AlertDialogFragment.builder()
                                .title(resources.getString(R.string.alert_routeplanner_snap_head))
                                .message(resources.getString(R.string.alert_routeplanner_snap_text))
                                .positiveButton(resources.getString(R.string.ok))
                                .cancelable(true)
                                .cancelOnTouchOutside(true)
                                .checkboxEnabled(true)
                                .checkboxText(resources.getString(R.string.notShowAnymore))
                                .build()
                                .let { showDialog(
                                        it,
                                        ST_TOUR_BEELINE_ENABLED
                                )
                                }
                    }
                }
            }
        }
    }

    override fun onMapSnippetSelected(show: MapSnippetFragment, markerInfo: OoiSnippet) {
        super.onMapSnippetSelected(show, markerInfo)
        viewModel.clearSelection()
    }

    override fun onMapSnippetSelectedWithFlag(hide: MapSnippetFragment, markerInfo: OoiSnippet, fromClick: Boolean) {
        super.onMapSnippetSelectedWithFlag(hide, markerInfo, fromClick)
        viewModel.clearSelection()
    }

    /**
     * Enum names double as the tools card action ids.
     */
    private enum class ToolAction {
        SELECT_CATEGORY,
        UNDO,
        REDO,
        TOGGLE_ROUTING_ENGINE;

        companion object {
            /**
             * Unknown ids map to null instead of throwing, and onActionClicked then does nothing.
             */
            fun from(name: String): ToolAction? {
                return try {
                    valueOf(name)
                } catch (ex: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    override fun getDefaultTag(): String = "navigation_item_map"
    fun supportsMapListSwitch(): Boolean = true

    override fun onSearchBarAction(fragment: SearchBarFragment, action: SearchBarFragment.Action) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        when (action) {
            SearchBarFragment.Action.MENU -> {
                // Menu closes the planner when the child back stack is empty and no
                // unsaved-changes dialog is needed. Otherwise it pops the whole child back stack,
                // because flag 1 with a null name is POP_BACK_STACK_INCLUSIVE.
                if (childFragmentManager.backStackEntryCount == 0 && !showExitDialogIfNeeded()) {
                    closeFragment()
                } else {
                    childFragmentManager.popBackStack(null, 1)
                }
            }

            SearchBarFragment.Action.CLOSE -> {
                removeFragment(suggestFragment, "suggest_fragment")
            }

            SearchBarFragment.Action.OPEN -> {
                // The suggestion list is reset only when it opens over an empty back stack. It is
                // shown through a back stack entry, so back hides it again.
                suggestFragment?.let {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.reset()
                    }

                    childFragmentManager
                            .beginTransaction()
                            .show(it)
                            .addToBackStack("suggest_fragment")
                            .commit()
                }
            }
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.tour_planner_reset -> {
                val fragment = AlertDialogFragment.builder()
                        .message(resources.getString(R.string.alert_reset_tour))
                        .positiveButton(getString(R.string.yes))
                        .negativeButton(getString(R.string.no))
                        .build()

                showDialog(fragment, RESET_DIALOG_TAG)

                true
            }

            // The reverse menu item calls refreshTour on the view model.
            R.id.tour_planner_reverse -> {
                viewModel.refreshTour()
                true
            }

            else -> {
                false
            }
        }
    }

    fun onQuerySubmitted(searchBarFragment: SearchBarFragment?, query: String) {
        onQueryChanged(searchBarFragment, query)
    }

    override fun onQueryChanged(searchBarFragment: SearchBarFragment?, query: String) {
        suggestFragment?.search(query)
    }

    /**
     * Picking a coordinate, location or OOI suggestion closes search, returns to the map tab and
     * adds the point. A search suggestion instead runs its title as a new query.
     */
    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.closeSearch()
        tabController.selectTab("navigation_item_map", true)
        viewModel.addFromCoordinate(suggestion)
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.closeSearch()
        tabController.selectTab("navigation_item_map", true)
        viewModel.addFromLocation(suggestion)
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: SearchSuggestion) {
        onQuerySubmitted(searchFragment, suggestion.title)
    }

    override fun onSuggestionSelected(suggestFragment: SuggestFragment, suggestion: OoiSuggestion) {
        searchFragment?.closeSearch()
        tabController.selectTab("navigation_item_map", true)
        viewModel.addFromOoi(suggestion)
    }

    override fun onQueryStateChanged(suggestFragment: SuggestFragment, isEmpty: Boolean) {
        // The search bar action is enabled only for an empty query while the suggestion list is
        // shown.
        searchFragment?.setActionButtonEnabled(isEmpty && !suggestFragment.isHidden)
    }

    override fun onShowMapClicked(segmentsFragment: TourPlannerSegmentsFragment) {
        tabController.selectTab("navigation_item_map", true)
    }

    override fun onAddPointClicked(segmentsFragment: TourPlannerSegmentsFragment, segmentIndex: Int, fromSnippet: OoiSnippet?) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        // Only a request without a snippet opens the picker; regions are excluded too, along with
        // tours and queries.
        if (fromSnippet == null) {
            val suggestTypes = Suggestion.Type.values().toHashSet()
            suggestTypes.remove(Suggestion.Type.TOUR)
            suggestTypes.remove(Suggestion.Type.QUERY)
            suggestTypes.remove(Suggestion.Type.REGION)

            // Use the last points from the tour as the location for the picker
            var searchLocation: ApiLocation? = tour?.path
                    ?.segments
                    ?.lastOrNull()
                    ?.meta
                    ?.point

            // When the last segment point is missing or invalid, the map center is requested as
            // the fallback.
            if (searchLocation?.isValid != true) {
                requestMapResult { map ->
                    // If we don't have a preferred location, use the current
                    // map center as fallback
                    searchLocation = map.cameraState.center
                }
            }

            val query = SuggestQuery.builder()
                    .types(suggestTypes)
            val location = searchLocation
            // The query is given a location only if a valid one is set when this line runs.
            if (location != null && location.isValid) {
                query.location(location.latitude, location.longitude)
            }

            childFragmentManager
                    .beginTransaction()
                    .replace(
                            R.id.fragment_container_sub_module_start,
                            SuggestPickerFragment.newInstance(query.build(),
                                    getString(R.string.search_placeholder),
                                    false,
                                    true
                            ),
                            "suggest_picker_fragment"
                    )
                    .addToBackStack("suggest_picker_fragment")
                    .commit()
        }
    }

    override fun onBackPressed(fragment: BaseFragment) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        childFragmentManager.popBackStack()
    }

    override fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: OoiSuggestion) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        // Each picked suggestion pops the picker first, then adds the point through the login
        // check.
        childFragmentManager.popBackStack()
        runAfterLoginCheck {
            viewModel.addFromOoi(suggestion)
        }
    }

    override fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: CoordinateSuggestion) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        childFragmentManager.popBackStack()
        runAfterLoginCheck {
            viewModel.addFromCoordinate(suggestion)
        }
    }

    override fun onSuggestionPicked(interfaceFragment: SuggestPickerFragment, suggestion: LocationSuggestion) {
        if (!FragmentUtils.isAlive(this)) {
            return
        }

        childFragmentManager.popBackStack()
        runAfterLoginCheck {
            viewModel.addFromLocation(suggestion)
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected category sets the routing category; an empty selection changes
        // nothing.
        selectedCategories.firstOrNull()?.let {
            viewModel.setRoutingCategory(it)
        }
    }

    override fun onWaypointSaved(contentWaypointDetailFragment: ContentWaypointDetailFragment, id: String?, title: String, icon: WaypointIcon, description: String?) {
        // A null id saves nothing.
        id?.let {
            viewModel.setWaypoint(
                    it,
                    title,
                    icon,
                    description
            )
        }
    }

    override fun onWaypointDeleted(contentWaypointDetailFragment: ContentWaypointDetailFragment, segmentId: String) {
        viewModel.removeWaypoint(segmentId)
    }

    /**
     * Fades the tools card out while the elevation profile is expanded and back in when it
     * collapses. This happens only on compact-height screens without navigation tabs.
     */
    internal class ElevationProfileListener(private val fragment: TourPlannerFragment) : OoiElevationProfileView.DefaultListener(fragment) {

        override fun onExpand() {
            animateToolsCardView(false)
            super.onExpand()
        }

        override fun onCollapse() {
            animateToolsCardView(true)
            super.onCollapse()
        }

        private fun animateToolsCardView(toggle: Boolean) {
            val fragment = fragment

            if (fragment.hasNavigationTabs() || !UiUtils.isCompactHeight(fragment.requireActivity())) {
                return
            }

            // Made visible before fading in, so the fade can be seen. After a fade-out,
            // HideOnEndListener sets the card to GONE.
            if (toggle) {
                fragment.toolsCardView?.visibility = View.VISIBLE
            }
            fragment.toolsCardView
                    ?.animate()
                    ?.setDuration(ELEVATION_PROFILE_DISABLE_DURATION.toLong())
                    ?.alpha(if (toggle) 1.0f else 0.0f)
                    ?.setListener(HideOnEndListener(toggle, fragment))
        }

    }
}


/**
 * Wraps an action for a login check. When logged in it runs the action; otherwise it shows the
 * third-point login dialog under the login-barrier tag, which onDialogResult handles.
 */
private class LoginBarrierCallback(
    private val onLoggedIn: () -> Unit,
    private val fragment: TourPlannerFragment
) : (Boolean) -> Unit {
    override fun invoke(wasLoggedIn: Boolean) {
        if (wasLoggedIn) {
            onLoggedIn()
        } else {
            fragment.showDialog(
                AlertDialogFragment.builder()
                    .title(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                    .message(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                    .positiveButton(fragment.getString(R.string.ok))
                    .negativeButton(fragment.getString(R.string.cancel))
                    .build(), "tour_planner_login_barrier"
            )
        }
    }
}

class DialogResultHandler(private val fragment: TourPlannerFragment) : ModuleResultListener(fragment) {

    /**
     * Every result makes the host refresh. A cancelled result also resets the search bar and hides
     * its suggestions.
     */
    override fun onModuleResult(tag: String, message: String, result: Int, requestCode: Int) {
        fragment.host?.notifyChanged()

        if (result == Activity.RESULT_CANCELED) {
            // Negative result
            fragment.searchFragment?.reset()
            fragment.searchFragment?.hideSuggestions()
        }
    }
}
