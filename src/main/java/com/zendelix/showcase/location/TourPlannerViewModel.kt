/*
 * Keeps the state of an interactive tour planner: a tour held by a TourEditor whose TourPath is a
 * list of segments, where each segment's point starts the line that leads to the next segment's
 * point. Public edit methods read the current path from tourHolder, push a PlannerState onto the
 * undo stack through snapshotTour, build a new path and hand it to updateTour. They then often
 * start a RecalculateTask that requests routes between neighbouring points on a background thread
 * and writes the whole path back. A shared change counter lets a finished task tell whether the
 * path was edited while it ran. The routing category, profile and speeds used by those queries
 * come from a loaded category tree and a saved preference, and the source groups come from the
 * user's map config. Saving and leaving are reported to the UI as single ExitAction events.
 */
package com.zendelix.showcase.location

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.text.TextBuilder
import com.zendelix.navigation.R
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.RoutingModule.RoutingSource
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.RoutingMode
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.announcements.NavigationEnabler
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.icons.*
import com.zendelix.showcase.map.data.MapCacheManager
import com.zendelix.showcase.ooieditor.SingleLiveEvent
import com.zendelix.showcase.ooieditor.TourEditor
import com.zendelix.showcase.ooieditor.TourLiveData
import com.zendelix.showcase.ooieditor.UserMapsLiveData
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.viewmodel.MapViewModel
import com.zendelix.showcase.viewmodel.MapViewModel.TrackLoadingState
import java.text.DateFormat
import java.util.Date
import java.util.Stack
import kotlin.math.abs
import kotlin.math.max

/**
 * Edit methods mostly follow one order: look the segment id up in the current path, take an undo
 * snapshot, replace segments through the path builder, pass the result to updateTour, then set
 * statusLiveData and start a RecalculateTask for the touched indices. A task reads the path when
 * it is executed, so its indices refer to the path that updateTour has just set.
 */
class TourPlannerViewModel(application: Application) : MapViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set once by openTour. It picks CLOSE rather than EDIT_TOUR in saveTour and makes isTourValid
     * return false.
     */
    private var isLoadedTour: Boolean = false

    /**
     * The state before each snapshotted edit, newest on top; snapshotTour trims it from the bottom
     * to PlannerState.MAX_SIZE entries.
     */
    private val undoStack = Stack<PlannerState>()

    /**
     * Filled only by undo, popped by redo and emptied by every new snapshot, so redo is possible
     * only right after undos.
     */
    private val redoStack = Stack<PlannerState>()

    /**
     * Both callbacks pass the current path through updateTour again. updateTour hands this cache
     * to TourPathEditor, so an address or elevation that resolves after the edit still reaches the
     * tour.
     */
    private val overlayController: AddressElevationCache = AddressElevationCache(application).apply {
        onAddressLoaded = {
            tourHolder?.value?.path?.let { updateTour(it) }
        }
        onElevationLoaded = {
            tourHolder?.value?.path?.let { updateTour(it) }
        }
    }

    /**
     * Input type for segments added without an explicit choice, and for the last segment via
     * updateSegmentInputType; recalculateSegmentAt also reads it for the last segment.
     */
    private var useRouting: Boolean = true

    /**
     * The edits that took an undo snapshot and the routings applied, so a recalculation can tell
     * the path changed while it ran.
     */
    private var changeCount = 0

    /** The observer of the user's map config that sets [routingSources]. */
    private var routingSourcesObserver: Observer<MapConfig?>? = null

    /**
     * Assigned in init before openTour or any edit reads it; replaced by setRoutingCategory, undo
     * and redo.
     */
    private var routingCategory: CategoryTree

    /**
     * Sent as the profile of every routing query; setRoutingCategory takes it from the category,
     * or from DEFAULT_ROUTING when the category has no routing.
     */
    private var routingProfile: String
    /**
     * Null means the speed falls through to defaultSpeed; setRoutingCategory sets it back to null.
     */
    private var routingSpeed: Double? = null
    /**
     * The last fallback speed, used when neither a segment's routing meta nor routingSpeed gives
     * one; taken from the selected category.
     */
    private var defaultSpeed: Double = RoutingModule.DEFAULT_ROUTING.speed.default

    /**
     * Groups of routing sources tried in order by loadRoutes. By default the only group is [OSM].
     */
    var routingSources: Array<Array<RoutingSource>> = arrayOf(arrayOf(RoutingSource.OSM))

    /**
     * Passed as the mode of every routing query and stored in the routing meta of each routed
     * segment.
     */
    internal var routingMode: RoutingMode = RoutingMode.ACTIVITY

    /**
     * One-shot event so that an exit is handled once even when observers re-subscribe.
     */
    private val exitAction = SingleLiveEvent<ExitAction>()

    /**
     * Built fresh on each read, in segment order. A segment whose OOI id matches a loaded snippet
     * gets a copy of that snippet carrying the segment's id. Any other segment gets a factory
     * snippet, and a segment for which the factory returns null is left out. The list can
     * therefore be shorter than the segment list.
     */
    val segmentSnippets: List<OoiSnippet>
        get() {
            val list = mutableListOf<OoiSnippet>()
            tourHolder?.value?.path?.segments?.forEachIndexed { index, segment ->
                val ooiId = segment.meta?.ooi
                val snippet = ooiId?.let { ooiSnippets.find { it.id == ooiId.id } }
                when {
                    snippet != null -> list.add(snippet.newBuilder().id(segment.id).build())
                    else -> {
                        OoiSnippetFactory.segmentSnippet(getApplication(), index, segment)?.let { list.add(it) }
                    }
                }
            }
            return list
        }

    val exitActionLiveData: LiveData<ExitAction>
        get() = exitAction

    /**
     * Posted from the background recalculation when no source group returns a route.
     */
    private val routingErrorEvent = SingleLiveEvent<RoutingError>()

    val routingErrorEventLiveData: LiveData<RoutingError>
        get() = routingErrorEvent

    /**
     * Holds whatever loadTree delivered, null included; selectCategoryForTour returns early while
     * it is null.
     */
    private val categoryTreeData = MutableLiveData<CategoryTree>()

    val tourPlannerCategoryTree: LiveData<CategoryTree>
        get() = categoryTreeData

    /**
     * Starts as the default category from init and is updated whenever routingCategory changes
     * through a category setter, undo or redo.
     */
    private val categoryData = MutableLiveData<Category>()

    val tourPlannerCategory: LiveData<Category>
        get() = categoryData

    /**
     * Sets up the default category and profile first, so openTour and the routing fields have
     * values before the category tree arrives.
     */
    init {
        // Default category built from DEFAULT_ROUTING with the id and empty title as given; it
        // stays in use until selectCategoryForTour finds one in the loaded tree.
        routingCategory = CategoryTree.builder().id("5143")
            .title("")
            .ooiType(OoiType.TOUR)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()

        routingProfile = RoutingModule.DEFAULT_ROUTING.routingProfile

        categoryData.value = routingCategory

        // The tree arrives asynchronously; onCategoryTreeLoaded then selects a category, which
        // succeeds only once a tour is open as well.
        oax.routing().loadTree(OoiType.TOUR).async { onCategoryTreeLoaded(it) }

        // Registered here and unregistered in onCleared with the same arguments.
        MapCacheManager.register(application, this)

        // Registers the first map-config observer so routingSources follows the user's map style
        // from the start.
        observeRoutingSources()
    }

    fun isUseRouting(): Boolean {
        return useRouting
    }

    fun canUndo(): Boolean {
        return undoStack.size > 0
    }

    fun canRedo(): Boolean {
        return redoStack.size > 0
    }

    /**
     * Stores the tree and tries a selection. Together with the tour observer in openTour,
     * whichever of tree and tour arrives second makes the choice stick.
     */
    private fun onCategoryTreeLoaded(categoryTree: CategoryTree?) {
        categoryTreeData.value = categoryTree

        selectCategoryForTour()
    }

    /**
     * Restores the routing fields and path of the newest snapshot. The state being left is pushed
     * onto the redo stack first, but only when a path exists.
     */
    fun undo() {
        if (canUndo().not()) return
        val uiState = undoStack.pop() ?: return

        tourHolder?.value?.path?.let {
            // Captures the current state before any field is overwritten; reading the fields after
            // the assignments below would push the restored state instead.
            redoStack.push(PlannerState(it, routingCategory, routingProfile, routingSpeed, defaultSpeed))
        }

        // Compared before the assignment so categoryData is only emitted when the category really
        // changes.
        val didChangeCategory = routingCategory != uiState.routingCategory

        routingCategory = uiState.routingCategory
        routingProfile = uiState.routingProfile
        routingSpeed = uiState.routingSpeed
        defaultSpeed = uiState.defaultRoutingSpeed
        // The routing fields are restored before this call because updateTour passes
        // routingCategory on to TourPathEditor.
        updateTour(uiState.path)

        // categoryData is emitted after the path update, so observers see the restored path and
        // category together.
        if (didChangeCategory) {
            categoryData.value = routingCategory
        }
    }

    /**
     * Mirror of undo: the current state goes onto the undo stack and the newest redo state is
     * restored.
     */
    fun redo() {
        if (canRedo().not()) return
        val uiState = redoStack.pop() ?: return

        tourHolder?.value?.path?.let {
            undoStack.push(PlannerState(it, routingCategory, routingProfile, routingSpeed, defaultSpeed))
        }

        val didChangeCategory = routingCategory != uiState.routingCategory

        routingCategory = uiState.routingCategory
        routingProfile = uiState.routingProfile
        routingSpeed = uiState.routingSpeed
        defaultSpeed = uiState.defaultRoutingSpeed
        updateTour(uiState.path)

        if (didChangeCategory) {
            categoryData.value = routingCategory
        }
    }

    /**
     * Takes an undo snapshot of the current state and returns the tour as it is afterwards, or
     * null when no tour is open. Callers treat null as a reason to abort the edit.
     */
    private fun snapshotTour(): Tour? {
        val activeTour = tourHolder?.value ?: return null
        // A tour without a path first gets an empty one through updateTour, so the snapshot and
        // later builders always have a path to work on.
        val tourPath = activeTour.path ?: TourPath.builder().build().also { tourPath ->
            updateTour(tourPath)
        }
        // Pushing clears redo, since a new edit branches the history.
        undoStack.push(PlannerState(tourPath, routingCategory, routingProfile, routingSpeed, defaultSpeed))
        redoStack.clear()
        // Raising the counter marks any RecalculateTask started earlier as stale; its applyResult
        // will rerun instead of applying an old path.
        changeCount++
        while (undoStack.size > PlannerState.MAX_SIZE) {
            // Removes the oldest entry from the bottom; with MAX_SIZE 25, a 26th push drops the
            // first snapshot and leaves 25.
            undoStack.removeAt(0)
        }
        // Read again rather than returning activeTour, because the empty-path branch above may
        // have replaced the tour.
        return tourHolder?.value
    }

    /**
     * Passes the path, the optional waypoints, the overlay cache and the current category to
     * TourPathEditor. The tour is replaced only when that returns non-null, otherwise the edit is
     * silently dropped. All edits except reverseTour, clearTour, addWaypoint and the save flags go
     * through here.
     */
    private fun updateTour(tourPath: TourPath, waypoints: List<Waypoint>? = null) {
        val activeTour = tourHolder?.value ?: return

        TourPathEditor.updateTour(
            getApplication(),
            activeTour,
            tourPath,
            overlayController,
            routingCategory,
            waypoints
        )?.let {
            tourHolder?.setTour(it)
        }
    }

    /**
     * Switches the routing category. With isInternal set, used for the automatic selection, it
     * only updates the fields and categoryData: no snapshot, no path change, no saved preference
     * and no recalculation. A user choice also snapshots, stamps the path with the category's
     * routing name and default speed, remembers the category id and reroutes unrouted segments.
     */
    fun setRoutingCategory(category: CategoryTree, isInternal: Boolean = false) {
        // An internal call must not create undo entries, so it reads the tour directly; both ways
        // return null when no tour is open.
        val currentTour = if (isInternal) tourHolder?.value else snapshotTour()

        if (currentTour == null) {
            return
        }

        routingCategory = category
        // A category change discards any explicit speed so the new category's default applies.
        routingSpeed = null
        defaultSpeed = category.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default
        routingProfile = category.routing?.routingProfile ?: RoutingModule.DEFAULT_ROUTING.routingProfile
        categoryData.value = routingCategory

        // Everything below changes the path or the stored preference, which an automatic selection
        // must not do.
        if (isInternal) return

        val categoryName = category.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName
        // withRouting is given the category name, falling back to DEFAULT_ROUTING's, and the new
        // default speed.
        updateTour(currentTour.path.withRouting(categoryName, defaultSpeed))

        // Save the last used category
        val editor = getApplication<Application>().getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putString("preference_last_category", category.id)
        editor?.apply()

        // Only segments that are not routed are recalculated, so existing routed lines keep their
        // geometry.
        recalculateRoutes()
    }

    /**
     * Chooses the planner category for the open tour. The tour's own category id comes first, then
     * the last one the user picked, then the first child of the first top-level category, then
     * that top-level category itself. It runs on every tour emission and on tree load, and returns
     * early until both exist. Each successful run resets routingSpeed.
     */
    internal fun selectCategoryForTour() {
        val currentTour = tourHolder?.value ?: return
        val categoryTree = tourPlannerCategoryTree.value ?: return

        // The return inside the preference branch skips the generic fallback once the saved
        // category is found.
        categoryTree.findCategory(currentTour.category.id)?.let {
            setRoutingCategory(it, true)
        } ?: run {
            val lastCategory = getApplication<Application>().getSharedPreferences("tour_planner_preferences", Context.MODE_PRIVATE)
                .getString("preference_last_category", null)

            if (lastCategory != null) {
                categoryTree.findCategory(lastCategory)?.let {
                    setRoutingCategory(it, true)
                    return
                }
            }

            // Example: a tree whose first top-level category has children picks its first child; a
            // first category without children is picked itself. An empty tree leaves the current
            // category unchanged.
            val category = categoryTree.categories.firstOrNull()?.categories?.firstOrNull() ?: categoryTree.categories.firstOrNull()

            if (category != null) {
                setRoutingCategory(category, true)
            }
        }
    }

    /**
     * Synchronize the input type of the last segment with the current [useRouting] value.
     */
    internal fun updateSegmentInputType() {
        val path = tourHolder?.value?.path ?: return
        val segments = path.segments
        if (segments.isNullOrEmpty()) return

        val lastSegment = segments.lastOrNull() ?: return
        // Only the last segment follows the toggle; earlier segments keep the input type they were
        // created with.
        val inputType = if (useRouting) InputType.ROUTING else InputType.MANUAL

        // Compared first so that an unchanged type does not trigger updateTour, which would emit
        // the tour again and rerun the tour observer.
        if (inputType != lastSegment.meta?.inputType) {
            val newPath = path
                .newBuilder()
                .replace(
                    segments.lastIndex, lastSegment
                        .newBuilder()
                        .meta(
                            lastSegment.meta
                                .safeBuilder()
                                .inputType(inputType)
                                .build()
                        )
                        .build()
                )
                .build()

            updateTour(newPath)
        }
    }

    /**
     * Appends a segment at the suggested point and applies the suggestion's snippet. The status
     * returned by updateSegmentSnippet tells the UI whether a recalculation started.
     */
    fun addFromCoordinate(coordinateSuggestion: CoordinateSuggestion) {
        val insertedSegment = insertSegment(coordinateSuggestion.point) ?: return
        statusLiveData.value = updateSegmentSnippet(
            insertedSegment.id, OoiSnippetFactory.coordinateSuggestionSnippet(coordinateSuggestion)
        )
    }

    /**
     * Same flow as addFromCoordinate with a location snippet, which can carry an address that
     * updateSegmentSnippet caches.
     */
    fun addFromLocation(locationSuggestion: LocationSuggestion) {
        val insertedSegment = insertSegment(locationSuggestion.point) ?: return
        statusLiveData.value = updateSegmentSnippet(
            insertedSegment.id, OoiSnippetFactory.locationSuggestionSnippet(locationSuggestion)
        )
    }

    /**
     * A suggestion without a point adds nothing. The segment is inserted at once, and the snippet
     * is attached when loadOoiSnippet answers.
     */
    fun addFromOoi(ooiSuggestion: OoiSuggestion) {
        val insertedSegment = insertSegment(ooiSuggestion.point ?: return) ?: return

        // BUSY covers the snippet load; the callback replaces it with the status of the
        // recalculation, if any.
        statusLiveData.value = TrackLoadingState.BUSY

        oax.contents().loadOoiSnippet(ooiSuggestion.id)
            .async { snippet ->
                if (snippet != null) {
                    // Kept so segmentSnippets can find the snippet by the segment's OOI id;
                    // updateSegmentSnippet adds it again for non-OTHER snippets with an id.
                    ooiSnippets.add(snippet)
                }

                statusLiveData.value = updateSegmentSnippet(insertedSegment.id, snippet)
            }
    }

    /**
     * Adds a location (e.g. from touch) to the last segment or a new segment, using the current [useRouting] value for
     * the [useRouting] parameter.
     */
    fun addLocation(coordinate: ApiLocation, snippet: OoiSnippet? = null, index: Int? = null, useRouting: Boolean = this.useRouting) {
        val path = tourHolder?.value?.path

        // Drawing in manual mode at the end of a fully routed tail moves the last point instead of
        // adding one. That needs no explicit index, at least two segments, both the last and
        // second-last routed, and no waypoint icon on the last segment.
        if (index == null && !useRouting && path != null && path.segments.size > 1) {
            val secondLast = path.segments[path.segments.lastIndex - 1]
            val last = path.segments.last()

            if (TourPlannerUtils.isRouted(secondLast)) {
                if (TourPlannerUtils.isRouted(last)) {
                    // updateSegmentAt takes its own snapshot here; createLine is false, so the
                    // previous segment's line keeps its last coordinate.
                    if (!path.segments.last().hasWaypointIcon()) {
                        // Update the end point of the last segment
                        updateSegmentAt(path.segments.last().id, coordinate, false)
                        return
                    }
                }
            }
        }

        // Otherwise a new segment is inserted at index, or appended when index is null, with the
        // given routing choice.
        val insertedSegment = insertSegment(coordinate, index, useRouting) ?: return
        statusLiveData.value = updateSegmentSnippet(insertedSegment.id, snippet)
    }

    /**
     * Creates a segment whose line holds only the given location and whose meta point is that
     * location. It inserts it at index or at the end after taking an undo snapshot. The returned
     * segment is the one put into the path, so its id can be used to find it again.
     */
    private fun insertSegment(location: ApiLocation, index: Int? = null, useRouting: Boolean = this.useRouting): Segment? {
        val currentTour = snapshotTour() ?: return null
        val path = currentTour.path ?: return null

        val inputType = if (useRouting) InputType.ROUTING else InputType.MANUAL

        val segment = Segment
            .builder()
            .from(LineString.builder().coordinates(CollectionUtils.wrap(location)).build())
            .meta(Segment.Meta.builder().inputType(inputType).point(location).build())
            .build()

        // An index counts in the snapshotted path, and the segment at that index and all after it
        // shift one place back.
        val newPath = if (index != null) {
            path
                .newBuilder()
                .add(index, segment)
                .build()
        } else {
            path
                .newBuilder()
                .add(segment)
                .build()
        }

        updateTour(newPath)

        return segment
    }

    /**
     * Attaches a snippet to a segment and starts the recalculation around it; returns BUSY when a
     * task was started, otherwise IDLE. A null snippet or an OTHER snippet does not set an OOI
     * reference. Only an OTHER snippet whose data is LocationSnippetData supplies an address.
     */
    private fun updateSegmentSnippet(segmentId: String, snippet: OoiSnippet?): TrackLoadingState {
        val path = tourHolder?.value?.path ?: return TrackLoadingState.IDLE

        // Update snippet reference on segment
        val segmentIndex = path.indexOfSegment(segmentId)
        // A segment removed in the meantime, as can happen when an OOI snippet arrives late, ends
        // the call with IDLE.
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) return TrackLoadingState.IDLE

        // Only a typed snippet with an id becomes the segment's OOI reference; OTHER snippets
        // stand for plain locations.
        val idObject: IdObject? = if (snippet == null || snippet.type == OoiType.OTHER || snippet.id == null) {
            null
        } else {
            ooiSnippets.add(snippet)
            IdObject.builder()
                .id(snippet.id!!)
                .build()
        }

        // If we have an updated address from the snippet, cache it in the overlay model
        val address = if (snippet?.type == OoiType.OTHER) ((snippet as? OtherSnippet)?.data as? LocationSnippetData)?.address else null

        if (address != null) {
            overlayController.cacheAddress(snippet?.point, address)
        }

        // A snippet point with altitude feeds the elevation cache directly, rounded down to whole
        // units by toInt.
        if (snippet?.point?.hasAltitude() == true) {
            overlayController.cacheElevation(snippet.point, snippet.point.altitude.toInt())
        }

        // The meta is rewritten only when there is a reference or an address. The title then comes
        // from the address and is null without one.
        if (idObject != null || address != null) {
            val segment = path.segments[segmentIndex]

            val updatedPath = path
                .newBuilder()
                .replace(
                    segmentIndex, segment
                        .newBuilder()
                        .meta(
                            segment.meta
                                .safeBuilder()
                                .ooi(idObject)
                                .title(address?.title)
                                .address(address)
                                .build()
                        )
                        .build()
                )
                .build()

            updateTour(updatedPath)
        }

        // Reads the path captured at the start; the meta update replaced only this segment and
        // kept the same point, so index and point are still valid.
        with(path.segments[segmentIndex]) {
            overlayController.resolve(point, oax, withAddress = true, withElevation = TourPlannerUtils.isRouted(this))
        }

        if (path.segments.size >= 2) {
            // There is at least one line
            if (segmentIndex < path.segments.lastIndex) {
                // Recalculate the segment before and this one
                RecalculateTask(oax).execute(max(0, segmentIndex - 1), segmentIndex)
            } else {
                // The last segment: only the segment before has to be recalculated
                RecalculateTask(oax).execute(max(0, segmentIndex - 1))
            }

            return TrackLoadingState.BUSY
        }

        return TrackLoadingState.IDLE
    }

    /**
     * Moves a point on a segment's line to a new place. The snapshot is taken before the routed
     * check, so both branches are undoable.
     */
    fun reroute(id: String, from: ApiLocation, to: ApiLocation, maxDistanceInMeter: Double) {
        val path = tourHolder?.value?.path ?: return
        val segmentIndex = path.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) return
        val coordinates = path.segments[segmentIndex].main?.joinedCoordinates()
        // A segment without at least two coordinates has no line to match against.
        if (coordinates == null || coordinates.size < 2) return

        val currentTour = snapshotTour()
        val currentTourPath = currentTour?.path ?: return

        val segment = currentTourPath.segments[segmentIndex]

        // For an unrouted segment a new routed point is added after it instead of bending the
        // line; insertSegment takes a second snapshot.
        if (!TourPlannerUtils.isRouted(segment)) {
            addLocation(to, index = segmentIndex + 1, useRouting = true)

            return
        }

        // The match is searched around the original position within the given distance; no match
        // ends the call after the snapshot.
        val rerouteTour = findSegmentMatch(segment.id, from, maxDistanceInMeter) ?: return
        val finalSegment = rerouteTour.replacePoint(to)

        updateTour(currentTourPath.newBuilder().replace(segmentIndex, finalSegment).build())

        overlayController.resolve(to, oax, withAddress = true, withElevation = TourPlannerUtils.isRouted(finalSegment))
    }

    /**
     * @param createLine cut off the last point of the previous segment's line
     * @param snapshot take an undo snapshot before applying the change
     */
    fun updateSegmentAt(id: String, coordinate: ApiLocation, createLine: Boolean = true, snapshot: Boolean = true) {
        // Moves a segment's point and, when that succeeded, sets the status from
        // getStatusForSegment, which also starts the recalculation.
        val hasUpdated = applySegmentLocation(id, coordinate, createLine, snapshot)
        if (!hasUpdated) return

        statusLiveData.value = getStatusForSegment(id)
    }

    /**
     * Returns false when there is no path, the id is not found, or the snapshot fails, so the
     * caller can skip the recalculation.
     */
    private fun applySegmentLocation(segmentId: String, location: ApiLocation, createLine: Boolean = true, snapshot: Boolean = true): Boolean {
        var path = tourHolder?.value?.path ?: return false

        val segmentIndex = path.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return false
        }

        val segment = path.segments[segmentIndex]

        // From here on the snapshotted path is edited; the segment read above came from the same
        // path before the snapshot.
        if (snapshot) {
            path = snapshotTour()?.path ?: return false
        }

        // The speed comes from the segment's routing meta first, then routingSpeed, then
        // defaultSpeed.
        val speed = segment.meta?.routing?.speed ?: routingSpeed ?: defaultSpeed

        // Removing the previous line's last coordinate, which is this segment's old point,
        // prevents the routed line from ending at the old position. A line with a single
        // coordinate is left alone.
        if (createLine && path.segments.size > 1 && segmentIndex > 0) {
            // Cut off the last point from the previous polyline in order to recalculate
            if (TourPlannerUtils.isRouted(path.segments[segmentIndex - 1])) {
                path.segments[segmentIndex - 1].let {
                    val coords = it.main?.joinedCoordinates()
                    if (coords != null && coords.size > 1) {
                        path = path
                            .newBuilder()
                            .replace(
                                segmentIndex - 1, it
                                    .newBuilder()
                                    .from(TourPlannerUtils.asFeatureCollectionWithMeta(coords.take(coords.size - 1), speed))
                                    .build()
                            )
                            .build()
                    }
                }
            }
        }

        val newSegment: Segment

        // A routed line keeps its shape after the first point, which becomes the new location.
        // Example: coordinates [A, B, C] moved to L give [L, B, C]. In both branches the OOI
        // reference is cleared, since the point no longer sits on that object.
        if (TourPlannerUtils.isRouted(segment)) {
            val existingCoordinates = segment.main?.joinedCoordinates() ?: emptyList()

            // Copies all but the first point
            val newCoordinates = listOf(location) + existingCoordinates.takeLast(max(existingCoordinates.size - 1, 0))

            newSegment = segment
                .newBuilder()
                .from(TourPlannerUtils.asFeatureCollectionWithMeta(newCoordinates, speed))
                .meta(
                    segment.meta
                        .safeBuilder()
                        .ooi(null)
                        .point(newCoordinates.first())
                        .build()
                )
                .build()
        } else {
            // An unrouted segment collapses to the single new point; its line is built again by
            // the recalculation.
            newSegment = segment
                .newBuilder()
                .from(TourPlannerUtils.asFeatureCollectionWithMeta(listOf(location), speed))
                .meta(
                    segment.meta
                        .safeBuilder()
                        .ooi(null)
                        .point(location)
                        .build()
                )
                .build()
        }

        val newTour = path.newBuilder().replace(segmentIndex, newSegment).build()
        updateTour(newTour)

        return true
    }

    /**
     * Resolves address and elevation for the segment's point and starts the recalculation its move
     * needs, returning the matching status.
     */
    private fun getStatusForSegment(segmentId: String): TrackLoadingState {
        val path = tourHolder?.value?.path ?: return TrackLoadingState.IDLE

        val segmentIndex = path.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return TrackLoadingState.IDLE
        }

        val segment = path.segments[segmentIndex]

        with(segment) {
            overlayController.resolve(point, oax, withAddress = true, withElevation = TourPlannerUtils.isRouted(this))
        }

        // With fewer than two segments there is nothing to route. Index 0 recalculates only its
        // own line. Any other index also recalculates the line before it, which ends at the moved
        // point.
        return when {
            path.segments.size < 2 -> TrackLoadingState.IDLE
            segmentIndex == 0 -> {
                RecalculateTask(oax).execute(segmentIndex)

                TrackLoadingState.BUSY
            }
            else -> {
                // There is more than one line
                // Recalculate segment before and this one
                RecalculateTask(oax).execute(segmentIndex - 1, segmentIndex)

                TrackLoadingState.BUSY
            }
        }
    }

    /**
     * Moves a segment to another position, clearing its routes so the old line is not drawn from
     * the wrong place. It recalculates the lines around both the old and the new position.
     */
    fun moveSegment(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        val path = tourHolder?.value?.path ?: return
        if (fromIndex >= path.segments.size || fromIndex < 0) {
            return
        }

        val segment = path.segments[fromIndex]
        val newTour = snapshotTour()?.path ?: return

        statusLiveData.value = TrackLoadingState.BUSY

        // Important: Calculate the insert index before (!!) we delete the fromIndex!!
        val safeInsertIndex = if (toIndex >= newTour.segments.size) {
            // A target beyond the end is clamped to the last index. Example: with four segments, a
            // move to 10 inserts at 3.
            newTour.segments.size - 1
        } else {
            toIndex
        }

        // The segment is removed by object, then added back at the clamped index into the
        // shortened list.
        updateTour(
            newTour
                .newBuilder()
                .apply {
                    remove(segment)
                    add(
                        safeInsertIndex, segment
                            .newBuilder()
                            .routes(emptyList())
                            .build()
                    )
                }
                .build()
        )

        // Example moving 0 to 3 in four segments: indices 3, 2 and -1 are recalculated, and
        // recalculateSegmentAt returns the path unchanged for -1. Moving 3 to 1: indices 3, 1 and
        // 0.
        if (safeInsertIndex > fromIndex) { // ASC -> DESC
            RecalculateTask(oax).execute(
                safeInsertIndex,
                safeInsertIndex - 1,
                fromIndex - 1
            )
        } else { // DESC -> ASC
            RecalculateTask(oax).execute(
                fromIndex,
                safeInsertIndex,
                safeInsertIndex - 1
            )
        }
    }

    /**
     * Deletes the end point and re-adjusts the polyline.
     */
    fun dragSegmentPoint(id: String, point: ApiLocation, maxDistanceInMeter: Double) {
        val path = tourHolder?.value?.path ?: return
        val segmentIndex = path.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return
        }

        val segment = path.segments[segmentIndex]
        val coordinates = segment.main?.joinedCoordinates()
        if (coordinates == null || coordinates.size < 2) return

        // Only routed lines with at least two coordinates can lose a vertex this way.
        if (!TourPlannerUtils.isRouted(segment)) {
            return
        }

        // The match must fall on an existing vertex; otherwise nothing changes.
        val splitter = findSegmentMatch(segment.id, point, maxDistanceInMeter)

        // It's important that we split at a vertex in order to not introduce irregularities into the polyline
        if (splitter == null || !splitter.isAtEndpoint) return

        // The snapshot is taken only after the match succeeded, so a rejected drag leaves the undo
        // history untouched.
        val newTour = snapshotTour()?.path ?: return

        val updatedTour = splitter.removeEndpoint() ?: return
        updateTour(newTour.newBuilder().replace(segmentIndex, updatedTour).build())
    }

    /**
     * Removes a point from the tour. When the previous segment is routed and its line has more
     * than two coordinates, the segment is not removed. Instead its point moves back to the
     * second-last coordinate of that line and the line is shortened by two. Otherwise the segment
     * is removed and the previous line cleared.
     */
    fun removeSegment(id: String) {
        val path = tourHolder?.value?.path ?: return
        val segmentIndex = path.indexOfSegment(id)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return
        }

        val newTour = snapshotTour()?.path ?: return

        // Example: the previous line [P0, P1, P2, P3] is cut to [P0, P1] and this segment moves to
        // P2. The recalculation started by updateSegmentAt then routes from P1 to P2 and onwards.
        if (newTour.segments.size > 1 && segmentIndex > 0) {
            if (TourPlannerUtils.isRouted(newTour.segments[segmentIndex - 1])) {
                newTour.segments[segmentIndex - 1].let {
                    val coords = it.main?.joinedCoordinates()
                    // A line of two or fewer coordinates has no inner point to fall back to, so
                    // the segment is removed below.
                    if (coords != null && coords.size > 2) {
                        // The second to last coordinate of the previous segment becomes the new location of this segment
                        val insertPoint = coords[coords.size - 2]

                        val speed = it.meta?.routing?.speed ?: routingSpeed ?: defaultSpeed
                        val newSegment = newTour.newBuilder().apply {
                            replace(
                                segmentIndex - 1, it
                                    .newBuilder()
                                    .from(TourPlannerUtils.asFeatureCollectionWithMeta(coords.take(coords.size - 2), speed))
                                    .build()
                            )
                        }.build()
                        // Writes the shortened line first; updateSegmentAt then moves the point
                        // without another snapshot or cut, because this edit already has its
                        // snapshot.
                        updateTour(newSegment)

                        updateSegmentAt(
                            id, insertPoint,
                            createLine = false, snapshot = false
                        )
                        return
                    }
                }
            }
        }

        // Remove the segment
        val newUpdatedTour = newTour.newBuilder().remove(segmentIndex).build()

        // After removal, index segmentIndex - 1 is the segment that ended at the removed point; it
        // is null when the first segment was removed.
        val lastSegment = (segmentIndex - 1).let { if (it < 0) null else newUpdatedTour.segments[it] }
        val newSegmentAfterRemoval = lastSegment?.let { segment ->
            // Clear the line of the previous segment
            segment.newBuilder().from(emptyList()).build()
        }

        // Clearing that line forces it to be routed afresh to the new next point.
        val updatedPath = (if (newSegmentAfterRemoval != null) {
            newUpdatedTour.newBuilder().replace(segmentIndex - 1, newSegmentAfterRemoval)
        } else {
            newUpdatedTour.newBuilder()
        }).build()

        updateTour(updatedPath)

        // A removed start point or a tour left with one point has no line to rebuild; otherwise
        // the cleared line and the one now following it are recalculated.
        if (segmentIndex == 0 || updatedPath.segments.size < 2) {
            // Removed the starting point
            // or the tour has only one point
            statusLiveData.value = TrackLoadingState.IDLE
        } else {
            statusLiveData.value = TrackLoadingState.BUSY

            RecalculateTask(oax).execute(
                segmentIndex - 1, segmentIndex
            )
        }
    }

    /**
     * Splits a segment at a point on its line into a waypoint. The snapshot is taken by
     * TourPathEditor through onTourUpdated, and a null result leaves the tour as it is.
     */
    fun addWaypoint(id: String, point: ApiLocation, insertionPoint: Double) {
        val activeTour = tourHolder?.value ?: return

        val updatedTour = TourPathEditor.splitTourSegment(
            getApplication(),
            activeTour, id, point,
            insertionPoint,
            routingSpeed ?: defaultSpeed,
            overlayController,
            routingCategory,
            onTourUpdated = { snapshotTour() })

        tourHolder?.setTour(updatedTour ?: return)
    }

    /**
     * Matches a point against the line of the segment whose id or OOI id equals segmentId. The
     * splitter gets the two coordinates that bracket the perpendicular foot found by
     * calculatePlumb. A match on the last coordinate has no following point and yields null.
     */
    fun findSegmentMatch(segmentId: String, point: ApiLocation, maxDistanceInMeter: Double): SegmentSplitter? {
        val segment = tourHolder?.value?.path?.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId }
            ?: return null
        val coordinates = segment.main?.joinedCoordinates() ?: return null

        if (coordinates.size < 2) {
            return null
        }

        // match.index is the coordinate at the start of the matched piece of line.
        val match = RouteMatching.calculatePlumb(coordinates, point) ?: return null
        val routePoint = coordinates.getOrNull(match.index) ?: return null
        val routePointB = coordinates.getOrNull(match.index + 1) ?: return null

        return SegmentSplitter(
            maxDistanceInMeter, segment, routingSpeed ?: defaultSpeed, match, routePoint, routePointB
        )
    }

    /**
     * Adds a point inside a segment. A routed segment is split around the matched point into up to
     * three segments that are recalculated. For a manual segment no point is added; its line is
     * merged with the neighbouring lines into one manual line. The snapshot comes after the
     * coordinate check and before any match.
     */
    fun insertPointIntoSegment(segmentId: String, point: ApiLocation, maxDistanceInMeter: Double) {
        val path = tourHolder?.value?.path ?: return

        val segmentIndex = path.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) return
        val segment = path.segments[segmentIndex]

        val coordinates = segment.main?.joinedCoordinates()
        if (coordinates == null || coordinates.size < 2) return
        val newTour = snapshotTour()?.path ?: return

        if (TourPlannerUtils.isRouted(segment)) {
            // Split the current segment into fragments at the matching point
            val splitter = findSegmentMatch(segmentId, point, maxDistanceInMeter) ?: return

            // head and tail are optional; current is always present.
            val (head, current, tail) = splitter.splitAroundEndpoints() ?: return

            var updatedTour = newTour.newBuilder().replace(segmentIndex, current).build()

            // Holds the indices to recalculate, in order; they shift as pieces are inserted before
            // current.
            val changedSegments = mutableListOf(segmentIndex)

            if (head != null) {
                changedSegments.add(segmentIndex + 1)
                updatedTour = updatedTour.newBuilder().add(segmentIndex, head).build()
            }

            if (tail != null) {
                // Example at index 2 with both pieces: head goes to 2, current moves to 3 and tail
                // goes to 4, so indices 2, 3 and 4 are recalculated.
                val tailIndex = if (head != null) segmentIndex + 2 else segmentIndex + 1
                changedSegments.add(tailIndex)
                updatedTour = updatedTour.newBuilder().add(tailIndex, tail).build()
            }

            updateTour(updatedTour)
            statusLiveData.value = TrackLoadingState.BUSY

            RecalculateTask(oax).execute(*changedSegments.toTypedArray())
        } else {
            val previousSegment = newTour.segments.getOrNull(segmentIndex - 1)
            val manualSegment = segment
            val nextSegment = newTour.segments.getOrNull(segmentIndex + 1)

            // With a routed segment before it, the previous segment's point, its line, the next
            // point and the next routed line are joined into one manual line on the previous
            // segment. This segment, and a routed next segment, are removed.
            if (previousSegment != null && TourPlannerUtils.isRouted(previousSegment)) {
                // Merge this point into the line of the previous segment
                val previousLastPoint = mutableListOf<ApiLocation>()

                previousSegment.point?.let {
                    previousLastPoint.add(it)
                }

                previousSegment.main?.joinedCoordinates()?.let {
                    previousLastPoint.addAll(it)
                }

                nextSegment?.point?.let {
                    previousLastPoint.add(it)
                }

                if (nextSegment != null && TourPlannerUtils.isRouted(nextSegment)) {
                    // Add the next segment to the polyline
                    nextSegment.main?.joinedCoordinates()?.let {
                        previousLastPoint.addAll(it)
                    }
                }

                val speed = previousSegment.meta?.routing?.speed ?: routingSpeed ?: defaultSpeed
                val newLastSegment = previousSegment
                    .newBuilder()
                    .from(TourPlannerUtils.asFeatureCollectionWithMeta(previousLastPoint, speed))
                    .meta(
                        previousSegment.meta
                            .safeBuilder()
                            .inputType(InputType.MANUAL)
                            .build()
                    )
                    .build()

                // Replace happens before the removal, so segmentIndex - 1 still refers to the
                // previous segment.
                var newSegment = newTour
                    .newBuilder()
                    .replace(segmentIndex - 1, newLastSegment)
                    .remove(segmentIndex)
                    .build()

                if (nextSegment != null && TourPlannerUtils.isRouted(nextSegment)) {
                    newSegment = newSegment
                        .newBuilder()
                        .remove(segmentIndex) // The next segment moved to this index after the removal above
                        .build()
                }

                updateTour(newSegment)
            } else {
                // Without a routed predecessor, the manual segment's own point, the next point and
                // any routed next line become this segment's line.
                val previousLastPoint = mutableListOf<ApiLocation>()
                manualSegment.point?.let {
                    previousLastPoint.add(it)
                }

                nextSegment?.point?.let {
                    previousLastPoint.add(it)
                }

                if (nextSegment != null && TourPlannerUtils.isRouted(nextSegment)) {
                    // Add the next segment to the polyline
                    nextSegment.main?.joinedCoordinates()?.let {
                        previousLastPoint.addAll(it)
                    }
                }

                val speed = manualSegment.meta?.routing?.speed ?: routingSpeed ?: defaultSpeed
                val newLastSegment = manualSegment
                    .newBuilder()
                    .from(TourPlannerUtils.asFeatureCollectionWithMeta(previousLastPoint, speed))
                    .meta(
                        manualSegment.meta
                            .safeBuilder()
                            .inputType(InputType.MANUAL)
                            .build()
                    )
                    .build()

                var newSegment = newTour
                    .newBuilder()
                    .replace(segmentIndex, newLastSegment)
                    .build()

                // The next segment is kept when it is the last or second-last one. Example with
                // four segments, lastIndex 3: at index 1 the check 2 < 3 removes index 2, at index
                // 2 the check 3 < 3 keeps it.
                if (nextSegment != null && TourPlannerUtils.isRouted(nextSegment)) {
                    // Delete the next segment unless it is the last one
                    val isNotLastSegment = segmentIndex + 1 < newSegment.segments.lastIndex

                    if (isNotLastSegment) {
                        newSegment = newSegment
                            .newBuilder()
                            .remove(segmentIndex + 1)
                            .build()
                    }
                }

                updateTour(newSegment)
            }
        }
    }

    /**
     * Routes every segment that is not routed yet. With one segment or none, only the path is
     * passed through updateTour, which also creates an empty path in the tour when it had none.
     */
    private fun recalculateRoutes() {
        val path = tourHolder?.value?.path ?: TourPath.builder().build()

        if (path.segments.size <= 1) {
            updateTour(path)
        } else {
            // Routed segments keep their lines, so a category change does not reroute lines
            // already computed.
            val segmentsToResolve = path.segments.withIndex().filterNot { TourPlannerUtils.isRouted(it.value) }.map { it.index }
            statusLiveData.value = TrackLoadingState.BUSY

            RecalculateTask(oax).execute(*segmentsToResolve.toTypedArray())
        }
    }

    /**
     * Snapshot first so the reversal is undoable; the reversed path is then completed by
     * recalculateRoutes.
     */
    fun refreshTour() {
        snapshotTour()
        reverseTour()
        recalculateRoutes()
    }

    /**
     * Reverses the order of travel. The old last segment, which holds only the end point, is
     * dropped, each remaining segment is reversed, and a new point-only segment is appended at the
     * old start. Example: A→B, B→C, C becomes C→B, B→A, A. The tour is set directly, without
     * updateTour.
     */
    private fun reverseTour() {
        val currentTour = tourHolder?.value ?: return
        val path = tourHolder?.value?.path ?: return

        if (path.segments.size > 1) {

            // The former start point becomes the new end point; its input type decides the one of the new last segment
            val routingFlag = path.segments.first().meta.inputType == InputType.ROUTING
            // Captured before the list is reversed, since it becomes the new final point.
            val lastPoint = path.segments.first().point

            // The former last element is first after reversing, and it is the one removed.
            val newSegments = path.segments.reversed().toMutableList().apply {
                removeAt(0)
            }

            // After reversing, each segment's point is reset to the first coordinate of its
            // reversed geometry so point and line start agree.
            newSegments.indices.forEach {
                newSegments[it] = newSegments[it].reversed()
                newSegments[it] = newSegments[it]
                    .newBuilder()
                    .meta(
                        newSegments[it].meta
                            .safeBuilder()
                            .point(newSegments[it].asGeoJson().joinedCoordinates().first())
                            .build()
                    )
                    .build()
            }

            val inputType = if (routingFlag) InputType.ROUTING else InputType.MANUAL

            // Built like insertSegment's segments, with the input type of the old first segment.
            val segment = Segment
                .builder()
                .from(LineString.builder().coordinates(CollectionUtils.wrap(lastPoint)).build())
                .meta(Segment.Meta.builder().inputType(inputType).point(lastPoint).build())
                .build()

            newSegments.add(newSegments.size, segment)

            // Set directly on the holder, so TourPathEditor is not involved in this step.
            tourHolder?.setTour(
                currentTour.newBuilder()
                    .path(
                        path.newBuilder()
                            .segments(newSegments)
                            .build()
                    )
                    .build()
            )
        }
    }

    /**
     * Snapshots, then resets path, metrics, bounding box, client edit and point, keeping the other
     * tour fields.
     */
    fun clearTour() {
        val currentTour = snapshotTour() ?: return

        tourHolder?.setTour(currentTour.newBuilder()
            .path(TourPath.builder().build())
            .metrics(null)
            .bbox(null)
            .clientEdit(null)
            .point(null)
            .build())
    }

    fun setWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        updateWaypoint(id, title, icon, description)
    }

    /**
     * A null icon, title and description make updateWaypoint remove the waypoint and possibly
     * merge lines.
     */
    fun removeWaypoint(id: String) {
        updateWaypoint(id, null, null, null)
    }

    /** The segment picked in the planner's segments list; null when none is. */
    val selectedSegmentId = MutableLiveData<String?>()

    fun clearSelection() {
        selectedSegmentId.value = null
    }

    /**
     * Sets or clears a waypoint on a segment. The segment meta and the tour's waypoint list are
     * updated in one updateTour call. When the waypoint is cleared between two routed lines, the
     * lines are joined and the segment removed. No recalculation is started and the status ends
     * IDLE.
     */
    private fun updateWaypoint(segmentId: String, title: String?, icon: WaypointIcon?, description: String?) {
        val path = tourHolder?.value?.path ?: return

        val segmentIndex = path.indexOfSegment(segmentId)
        if (segmentIndex < 0 || segmentIndex >= path.segments.size) {
            return
        }

        val segment = path.segments[segmentIndex] ?: return
        val newTour = snapshotTour()?.path ?: return

        // A waypoint needs a title: without one, the point's display string is used, and the
        // manual waypoint text when there is no point.
        var waypointTitle = title
        if (icon != null && title == null) {
            waypointTitle = segment.point?.let { LocationConverter.toDisplayString(it, getApplication()) }
            if (waypointTitle == null) {
                waypointTitle = getApplication<Application>().getString(R.string.manually_waypoint)
            }
        }

        val insertedSegment = segment
            .newBuilder()
            .meta(
                segment.meta.safeBuilder()
                    .title(waypointTitle)
                    .waypointIcon(icon?.name)
                    .waypointDescription(description)
                    .build()
            )
            .build()

        val currentWaypoints = tourHolder?.value?.waypoints?.toMutableList() ?: mutableListOf()

        // The tour's waypoint list is edited only for segments with a point.
        if (insertedSegment.point != null) {
            if (segment.meta?.waypointIcon != null) {
                // The segment already had a waypoint: remove the waypoint closest to the segment point
                var nearestWaypoint = currentWaypoints.firstOrNull()

                // Finds the waypoint nearest to the segment point by starting with the first and
                // keeping any closer one. That entry is treated as the old waypoint and removed.
                currentWaypoints.drop(1).let {
                    var nearestDistance = nearestWaypoint?.point?.distanceTo(insertedSegment.point!!) ?: 0f
                    it.forEach { waypoint ->
                        val distance = waypoint.point.distanceTo(insertedSegment.point!!)
                        if (nearestDistance > distance) {
                            nearestWaypoint = waypoint
                            nearestDistance = distance
                        }
                    }
                }

                nearestWaypoint?.let { currentWaypoints.remove(it) }
            }

            if (icon != null) {
                // icon == null means the waypoint was removed
                currentWaypoints.add(
                    Waypoint
                        .builder()
                        .title(waypointTitle)
                        .icon(icon)
                        .description(description)
                        .point(insertedSegment.point!!)
                        .build()
                )
            }
        }

        // Merge previous routing section
        val previousSegment = newTour.segments.getOrNull(segmentIndex - 1)

        // Clearing a waypoint after a routed segment may merge lines; with an icon the segment
        // always stays.
        if (icon == null && previousSegment != null && TourPlannerUtils.isRouted(previousSegment)) {
            // Example: previous point P, line [a, b], this point Q, line [c] become one line [P,
            // a, b, Q, c] on the previous segment, and this segment is removed.
            if (TourPlannerUtils.isRouted(insertedSegment)) {
                // Merge the two lines into one line and delete the point there
                val merged = mutableListOf<ApiLocation>()

                previousSegment.point?.let {
                    merged.add(it)
                }

                previousSegment.main?.joinedCoordinates()?.let {
                    merged.addAll(it)
                }

                insertedSegment.point?.let {
                    merged.add(it)
                }

                insertedSegment.main?.joinedCoordinates()?.let {
                    merged.addAll(it)
                }

                val speed = previousSegment.meta?.routing?.speed ?: routingSpeed ?: defaultSpeed
                updateTour(
                    newTour
                        .newBuilder()
                        .replace(segmentIndex - 1, previousSegment
                            .newBuilder()
                            .from(TourPlannerUtils.asFeatureCollectionWithMeta(merged, speed))
                            .build())
                        .remove(segmentIndex)
                        .build(),
                    currentWaypoints
                )
            } else {
                updateTour(
                    newTour
                        .newBuilder()
                        .replace(segmentIndex, insertedSegment)
                        .build(),
                    currentWaypoints
                )
            }
        } else {
            updateTour(
                newTour
                    .newBuilder()
                    .replace(segmentIndex, insertedSegment)
                    .build(),
                currentWaypoints
            )
        }

        // IDLE because none of the branches starts a recalculation.
        statusLiveData.value = TrackLoadingState.IDLE
    }

    /**
     * Decides which actions the UI offers for a snippet. Points on a segment's line get exactly
     * one action: split for non-routing input, insert for a point that is not yet a vertex, delete
     * otherwise. Other snippets get actions by their position in the tour.
     */
    fun getSnippetActions(snippet: OoiSnippet): List<SegmentAction> {
        val isOtherSnippet = snippet as? OtherSnippet
        // SEGMENT_POINT data is a point on a line, not a segment's own point.
        if (isOtherSnippet?.data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            val segmentSnippetData = (snippet as OtherSnippet).data as SegmentPointSnippetData

            return if (TourPlannerUtils.isRoutingInput(segmentSnippetData.segmentInputType).not()) {
                listOf(SegmentAction.SPLIT_SEGMENT)
            } else if (!segmentSnippetData.exists()) {
                listOf(SegmentAction.INSERT_SEGMENT_POINT)
            } else {
                listOf(SegmentAction.DELETE_SEGMENT_POINT)
            }
        }

        val path = tourHolder?.value?.path ?: return listOf(SegmentAction.AS_START_SEGMENT)

        val segmentIndex = path.indexOfSegment(snippet.id)

        // Waypoint segments offer editing; others offer deletion and waypoint creation. The second
        // list also serves as the default for a snippet not in the path.
        val actions = path.segments.getOrNull(segmentIndex)
            ?.let {
                if (it.hasWaypointIcon()) {
                    listOf(SegmentAction.EDIT_WAYPOINT)
                } else {
                    listOf(SegmentAction.DELETE_SEGMENT, SegmentAction.CREATE_WAYPOINT)
                }
            }
            ?: listOf(SegmentAction.DELETE_SEGMENT, SegmentAction.CREATE_WAYPOINT)

        // Example with three segments: an unknown snippet gets AS_NEXT_SEGMENT, index 0 or 1 gets
        // AS_NEXT_SEGMENT plus the segment actions, and index 2, the last, only the segment
        // actions. An empty tour offers only AS_START_SEGMENT.
        return when {
            segmentIndex == -1 && path.segments.isEmpty() -> {
                listOf(SegmentAction.AS_START_SEGMENT)
            }

            segmentIndex == -1 -> {
                listOf(SegmentAction.AS_NEXT_SEGMENT)
            }

            segmentIndex == 0 && path.segments.size > 1 -> {
                // The first segment of a tour with more segments
                listOf(SegmentAction.AS_NEXT_SEGMENT) + actions
            }

            segmentIndex != path.segments.size - 1 -> {
                // Any segment but the last one
                listOf(SegmentAction.AS_NEXT_SEGMENT) + actions
            }

            else -> {
                actions
            }
        }
    }

    /**
     * Only the last segment is updated; earlier segments keep their input type.
     */
    fun toggleRouting() {
        useRouting = !useRouting
        updateSegmentInputType()
    }

    /**
     * Tries the source groups in order and returns the first group that yields routes, together with those routes.
     */
    private fun loadRoutes(sources: Array<Array<RoutingSource>>, routingQuery: RoutingQuery)
            : Pair<Array<RoutingSource>, List<GeoJsonFeatureCollection>>? {

        // Runs synchronously and is only called from doInBackground. Example: for [[S], [OSM]] the
        // S group is tried first and OSM only when S returns null or no routes. Null means every
        // group failed.
        sources.forEach { routingSources ->
            val routes = oax.routing().loadRoutes(routingSources.asList(), routingQuery).sync()

            if (!routes.isNullOrEmpty()) {
                return routingSources to routes
            }
        }

        return null
    }

    /**
     * Any preference change, whatever the key, re-registers the map-config observer.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        observeRoutingSources()
    }

    /**
     * One undo or redo entry: the path together with the routing fields, so undo restores both
     * together.
     */
    class PlannerState(
        val path: TourPath,
        val routingCategory: CategoryTree,
        val routingProfile: String,
        val routingSpeed: Double?,
        val defaultRoutingSpeed: Double
    ) {
        companion object {
            /**
             * Largest number of entries snapshotTour keeps on the undo stack.
             */
            const val MAX_SIZE = 25
        }
    }

    /**
     * Created once by openTour and released in onCleared.
     */
    private var tourLiveData: TourLiveData<Tour>? = null

    /**
     * Null until openTour; most methods return early while it is null.
     */
    internal var tourHolder: TourEditor? = null

    /**
     * Creates the tour editor and the LiveData that mirrors it. Later calls return the first
     * LiveData and ignore their arguments.
     */
    fun openTour(tourId: String?, isStartingPoint: Boolean): LiveData<Tour> {
        tourLiveData?.let { return it }

        // Only an existing tour opened as a starting point counts as loaded.
        isLoadedTour = isStartingPoint && tourId != null

        // Default values for a new plan: a dated title and the category fields. Before a tour is
        // open, every category setter returns early, so these always come from the default
        // category built in init.
        val arguments = Bundle().apply {
            putString("title", TextBuilder.create(getApplication(), R.string.default_tour_title).append(DateFormat.getDateTimeInstance().format(Date())).build())
            putString("category_title", routingCategory.title)
            putString("category_id", routingCategory.id)
            putBoolean("allowed_to_sync", false)
            putBoolean("is_plan", true)
        }

        val tourHolder = TourEditor(getApplication(), tourId, arguments)
        this.tourHolder = tourHolder

        val tourData = TourLiveData<Tour>(getApplication())
        // Each tour emission also reselects the category and syncs the last segment's input type,
        // so a tour loaded from storage gets its own category.
        tourData.addSource(tourHolder) { tour ->
            tourData.value = tour
            selectCategoryForTour()
            updateSegmentInputType()
        }
        tourData.start()
        tourLiveData = tourData

        return tourData
    }

    /**
     * Undoes the registrations made in init and observeRoutingSources and cancels pending requests
     * of the SDK client.
     */
    override fun onCleared() {
        super.onCleared()

        MapCacheManager.unregister(getApplication(), this)

        tourLiveData?.release()
        routingSourcesObserver?.let { UserMapsLiveData[getApplication()].removeObserver(it) }
        oax.cancel()
    }

    /**
     * Marks the tour as allowed to sync, saves when there are unsaved changes, and then emits
     * CLOSE for a loaded tour or EDIT_TOUR otherwise.
     */
    fun saveTour() {
        val currentUserTour = tourHolder?.value ?: return
        // Set before saving so the saved tour carries the flag.
        if (!currentUserTour.isTourSyncAllowed) {
            tourHolder?.setTour(
                currentUserTour.newBuilder().setTourSyncAllowed(true).build()
            )
        }

        // Chosen before the save so the callback emits the action that matches the tour's state at
        // the time of the call.
        val action = if (isLoadedTour) ExitAction.CLOSE else ExitAction.EDIT_TOUR

        if (hasUnsavedChanges()) {
            // Force save when we have unsaved changes
            statusLiveData.value = TrackLoadingState.BUSY
            // The exit action is emitted only after the save completes, posted so the holder has
            // the stored tour and its id by then.
            tourHolder?.save(false) {
                statusLiveData.value = TrackLoadingState.IDLE
                exitAction.postValue(action)
            }
        } else {
            exitAction.value = action
        }
    }

    /**
     * Same save flow as saveTour. The flags select one of four actions: navigation or template
     * use, each with or without discarding.
     */
    fun exitWithAction(discard: Boolean, navigation: Boolean) {
        val currentUserTour = tourHolder?.value ?: return
        if (!currentUserTour.isTourSyncAllowed) {
            tourHolder?.setTour(
                currentUserTour.newBuilder().setTourSyncAllowed(true).build()
            )
        }

        val action = if (navigation) {
            if (discard) {
                ExitAction.NAVIGATION_DISCARD
            } else {
                ExitAction.NAVIGATION
            }
        } else if (discard) {
            ExitAction.USE_AS_TEMPLATE_DISCARD
        } else {
            ExitAction.USE_AS_TEMPLATE
        }

        if (hasUnsavedChanges()) {
            // Force save when we have unsaved changes
            statusLiveData.value = TrackLoadingState.BUSY
            tourHolder?.save(false) {
                statusLiveData.value = TrackLoadingState.IDLE
                exitAction.postValue(action)
            }
        } else {
            exitAction.value = action
        }
    }

    /**
     * Requires both an undo history and changes reported by the holder; a tour with holder changes
     * but no snapshot counts as saved.
     */
    fun hasUnsavedChanges(): Boolean {
        return canUndo() && tourHolder?.hasChanges() == true
    }

    /**
     * True only for a stored tour that is not yet allowed to sync, was not opened as a loaded
     * starting point, and which the tour itself reports as valid.
     */
    fun isTourValid(): Boolean {
        return (tourHolder?.tourId != null && tourHolder?.isAllowedToSync == false && !isLoadedTour)
                && (tourHolder?.value?.isValid ?: false)
    }

    /**
     * Observe user map config, extract the routing sources, convert them and create the final list
     */
    private fun observeRoutingSources() {
        // Each call registers a new observer on the user map config, which reads it again, in
        // place of the one before.
        routingSourcesObserver?.let { UserMapsLiveData[getApplication()].removeObserver(it) }
        // Each non-null config with a map style rebuilds routingSources; a null config or style
        // leaves the previous groups in place.
        UserMapsLiveData[getApplication()].observeForever(Observer<MapConfig?> { mapConfig ->
            mapConfig ?: return@Observer

            // Example: style sources [OSM, S] become the groups [[S], [OSM]], so S is tried first
            // with OSM as a separate fallback.
            val mapStyle = mapConfig.getMapStyle(getApplication()) ?: return@Observer

            // OSM is dropped here and always added as the separate fallback source
            MapStyleMapper
                .toRoutingSources(mapStyle)
                .filterNot { it == RoutingSource.OSM }
                .let { sources ->
                    if (sources.isNotEmpty()) {
                        routingSources = arrayOf(sources.toTypedArray(), arrayOf(RoutingSource.OSM))
                    } else {
                        // No other sources left, use OSM only
                        routingSources = arrayOf(arrayOf(RoutingSource.OSM))
                    }
                }
        }.also { routingSourcesObserver = it })
    }

    /**
     * Recalculates the lines of the given segment indices in the background. The whole resulting
     * path replaces the current one in onPostExecute, unless the path changed meanwhile.
     */
    inner class RecalculateTask(private val oa: OAX, private val onDone: (() -> Unit)? = null) : AsyncTask<Int, Void, TourPath?>() {

        /**
         * Path read on the main thread before the background work starts; the background work only
         * reads this copy.
         */
        private var pathSnapshot: TourPath? = null

        /**
         * Compared with changeCount in applyResult to detect edits or other results applied while
         * this task ran.
         */
        private var changeCountAtStart = 0

        /** The ids of the segments recalculated, so that a result that comes too late is made again. */
        private var segmentIds: List<String?> = emptyList()

        /**
         * Runs on a background thread. Ids are recorded from the snapshot before routing, so a
         * rerun can find the same segments after indices shift.
         */
        override fun doInBackground(vararg indices: Int?): TourPath? {
            // A null index or one outside the snapshot maps to a null id.
            segmentIds = indices.map { index -> index?.let { pathSnapshot?.segments?.getOrNull(it)?.id } }
            return recalculateSegments(*indices)
        }

        override fun onPostExecute(result: TourPath?) {
            applyResult(result)
        }

        /**
         * Runs on the main thread at execute time, right after the caller's updateTour, so the
         * snapshot already contains the edit.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            pathSnapshot = tourHolder?.value?.path
            changeCountAtStart = changeCount
        }

        /**
         * Applies the indices one after another, each on the result of the last, so later indices
         * see earlier recalculated lines. Null indices are skipped.
         */
        protected fun recalculateSegments(vararg indices: Int?): TourPath? {
            var updatedPath = pathSnapshot ?: return null
            val validIndices = indices.mapNotNull { it }

            for (index in validIndices) {
                val routedPath = recalculateSegmentAt(updatedPath, index)
                // One failure discards the whole result; failed routing alone does not count,
                // because that falls back to a straight line.
                if (routedPath == null) {
                    return null
                } else {
                    updatedPath = routedPath
                }
            }

            return updatedPath
        }

        /**
         * Runs on the main thread. IDLE is set first and turned back to BUSY when a rerun starts.
         * onDone runs in every case.
         */
        protected fun applyResult(path: TourPath?) {
            statusLiveData.setValue(TrackLoadingState.IDLE)

            // A path from before a later edit or routing would undo it: the same segments are
            // recalculated in the changed path instead.
            if (path != null && changeCountAtStart != changeCount) {
                statusLiveData.value = TrackLoadingState.BUSY
                // Ids are looked up in the current path; an id that is gone gives an index outside
                // the path, which recalculateSegmentAt returns unchanged.
                RecalculateTask(oa).execute(*segmentIds.map { id -> id?.let { tourHolder?.value?.path?.indexOfSegment(it) } }.toTypedArray())
            } else if (path != null) {
                // Counting the applied result makes tasks started before it rerun rather than
                // overwrite it.
                changeCount++
                updateTour(path)
            }

            onDone?.invoke()
        }

        /**
         * Recalculates the segment at [segmentIndex] of [currentPath] and returns the updated path.
         */
        private fun recalculateSegmentAt(currentPath: TourPath?, segmentIndex: Int): TourPath? {
            var path: TourPath = currentPath ?: return null

            // Indices outside the path, negative ones included, are skipped without failing the
            // batch.
            if (segmentIndex < 0 || segmentIndex >= path.segments.size) return path

            // Fallbacks for the meta of the path, evaluated against the latest path
            val resolveInputType: () -> InputType = {
                path.segments.mapNotNull { it.meta?.inputType }.firstOrNull() ?: InputType.MANUAL
            }

            // Like resolveInputType, these lambdas read the variable path when called, so they see
            // the connecting line already written into the previous segment.
            val resolveRouting = {
                path.segments.mapNotNull { it.meta?.routing }.firstOrNull()
            }

            var segment = path.segments[segmentIndex]

            // The last segment has no following point, so it gets no route: its line is just its
            // own point and its routing meta is cleared.
            if (segmentIndex == path.segments.size - 1) {
                // Despite the name this only tells whether a point exists; without one the segment
                // gets an empty line list.
                val routingFlag = segment.point != null

                // Last segment: it only consists of its point
                val pseudoLine = if (routingFlag) {
                    LineString
                        .builder()
                        .coordinates(CollectionUtils.wrap(segment.point))
                        .build()
                } else {
                    null
                }

                // The last segment follows the current toggle, so the next line drawn from it uses
                // the user's current choice.
                val inputType = if (useRouting) InputType.ROUTING else InputType.MANUAL
                // The path's input type comes from its meta, else from the first segment that has
                // one, else MANUAL. Routing meta is kept only for ROUTING.
                val pathInputType = path.meta?.inputType ?: resolveInputType()

                val newPath = path.newBuilder().replace(
                    segmentIndex, segment
                        .newBuilder()
                        .from(listOfNotNull(pseudoLine?.let { GeoJsonUtils.normalize(it) }))
                        .meta(segment.meta.safeBuilder().inputType(inputType).routing(null).build())
                        .build()
                ).meta(
                    path.meta.safeBuilder()
                        .inputType(pathInputType)
                        .routing(
                            if (pathInputType == InputType.ROUTING) {
                                path.meta?.routing ?: resolveRouting()
                            } else {
                                null
                            }
                        )
                        .build()
                ).build()

                return newPath
            } else {
                val startPoint = segment.point
                // The line runs from this segment's point to the next one's, which is why a move
                // recalculates both the moved segment and the one before it.
                val endPoint = path.segments[segmentIndex + 1].point

                // A missing point fails the whole batch in recalculateSegments.
                if (startPoint == null || endPoint == null) return null

                // Unlike the edit methods, the segment's own routing speed is not consulted here.
                val segmentRoutingSpeed = routingSpeed ?: defaultSpeed

                // When isRoutingInput is false for the segment's input type (or the path's, if the
                // segment has none), no route is requested. The segment then takes the
                // straight-line branch below.
                val skipRouting =
                    TourPlannerUtils.isRoutingInput(path.segments[segmentIndex].meta?.inputType ?: path.meta?.inputType).not()

                // True only when a route was found and written into the segment.
                val canContinueProcessing = if (skipRouting) {
                    false
                } else {

                    // Try to calculate the route between two given points and return the updated GeoJson
                    val features = mutableSetOf(RoutingQuery.Property.WAYTYPE).apply {
                        // WAYTYPE is always requested; crossings only when navigation is enabled,
                        // carry sections only for categories with a cycling or MTB overlay.
                        if (NavigationEnabler.isNavigationEnabled(getApplication())) {
                            add(RoutingQuery.Property.CROSSING)
                        }

                        // Both overlay checks read the category current at the time the task runs,
                        // not at the time of the edit.
                        if (routingCategory.mapOverlays.contains(MapOverlayType.CYCLING) || routingCategory.mapOverlays.contains(MapOverlayType.MTB)) {
                            add(RoutingQuery.Property.CARRY)
                        }
                    }

                    val routingQuery = RoutingQuery
                        .builder()
                        .properties(features)
                        .from(startPoint)
                        .to(endPoint)
                        .mode(routingMode)
                        .profile(routingProfile)
                        .speed(segmentRoutingSpeed)
                        .build()

                    // Blocks on the network for each group in turn.
                    val routes = loadRoutes(routingSources, routingQuery)

                    if (routes != null) {
                        // OSRM is recorded only when the winning source group is exactly [OSM];
                        // any other group counts as ZENDELIX.
                        val engine = if (routes.first.size == 1 && routes.first[0] == RoutingSource.OSM) {
                            RoutingEngine.OSRM
                        } else {
                            RoutingEngine.ZENDELIX
                        }

                        segment = segment
                            .newBuilder()
                            .from(routes.second)
                            .meta(
                                segment.meta.safeBuilder()
                                    .inputType(InputType.ROUTING)
                                    .routing(
                                        segment.meta?.routing.safeBuilder()
                                            .mode(routingMode)
                                            .speed(segmentRoutingSpeed)
                                            .categoryName(routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
                                            .engine(engine).build()
                                    )
                                    .build()
                            )
                            .build()

                        true
                    } else {
                        // Posted rather than set because this runs in doInBackground. The network
                        // check decides which error the UI shows.
                        if (ConnectivityUtils.isNetworkAvailable(getApplication<Application>().applicationContext)) {
                            routingErrorEvent.postValue(RoutingError.ROUTING_ERROR)
                        } else {
                            routingErrorEvent.postValue(RoutingError.ROUTING_ERROR_NO_NETWORK)
                        }
                        false
                    }
                }

                if (!canContinueProcessing) {
                    // Without a route, a line that isRouted accepts keeps its coordinates between
                    // the two points; anything else becomes a straight two-point line. The engine
                    // is cleared from the routing meta in both cases.
                    val coordinates = if (TourPlannerUtils.isRouted(segment)) {
                        // Keep the existing line between the two points
                        val segmentPoints = mutableListOf(startPoint)
                        segment.main?.joinedCoordinates()?.let {
                            segmentPoints.addAll(it)
                        }

                        segmentPoints.add(endPoint)

                        segmentPoints
                    } else {
                        mutableListOf(startPoint, endPoint)
                    }

                    segment = segment
                        .newBuilder()
                        .from(TourPlannerUtils.asFeatureCollectionWithMeta(coordinates, segmentRoutingSpeed))
                        .meta(
                            segment.meta
                                .safeBuilder()
                                .routing(segment.meta?.routing?.newBuilder()?.engine(null)?.build())
                                .build()
                        )
                        .build()
                }

                // Close the gap to the previous segment -> One continuous track
                if (segmentIndex > 0) {
                    val previousSegment = path.segments[segmentIndex - 1]

                    // Compares the end of the previous line with the start of this one; when
                    // either is empty nothing is connected.
                    val twoLastPoints = previousSegment.main.joinedCoordinates().lastOrNull() to segment.main.joinedCoordinates().firstOrNull()

                    if (twoLastPoints.first != null && twoLastPoints.second != null) {
                        val distance = twoLastPoints.second!!.distanceTo(twoLastPoints.first!!)

                        // A gap above 1.0 in distanceTo's units gets a connecting line, so the
                        // track is drawn without breaks.
                        if (distance > 1.0) {
                            // An unrouted previous segment gets the connector appended to each of
                            // its route collections. Otherwise the connector is prepended to this
                            // segment's routes, leaving the routed previous line as it is.
                            if (TourPlannerUtils.isRouted(previousSegment).not()) {
                                // Append a connecting line to the routes of the previous segment
                                val newRoute = previousSegment.routes.map {
                                    it.newBuilder()
                                        .features(
                                            it.features + LineString
                                                .builder()
                                                .coordinates(listOf(twoLastPoints.first!!, twoLastPoints.second!!))
                                                .build()
                                                .asFeature()
                                        ).build()
                                }

                                val newSegment = previousSegment
                                    .newBuilder()
                                    .routes(newRoute)
                                    .build()

                                path = path.newBuilder().replace(segmentIndex - 1, newSegment).build()
                            } else {
                                // Prepend a connecting line to the routes of this segment
                                val lastSegments = segment.routes.map {
                                    it.newBuilder()
                                        .features(
                                            listOf(
                                                LineString
                                                    .builder()
                                                    .coordinates(listOf(twoLastPoints.first!!, twoLastPoints.second!!))
                                                    .build()
                                                    .asFeature()
                                            ) + it.features
                                        ).build()
                                }

                                // Only routes change; the segment's point stays, so the next
                                // recalculation starts from the same point.
                                segment = segment
                                    .newBuilder()
                                    .routes(lastSegments)
                                    .build()
                            }
                        }
                    }
                }

                // Recomputed after any connector was written into the previous segment.
                val pathInputType = path.meta?.inputType ?: resolveInputType()

                val newPath = path.newBuilder().replace(segmentIndex, segment).meta(
                    path.meta.safeBuilder()
                        .inputType(pathInputType)
                        .routing(
                            if (pathInputType == InputType.ROUTING) {
                                // The routing property located on the path has precedence
                                path.meta?.routing ?: resolveRouting()
                            } else {
                                null
                            }
                        )
                        .build()
                )
                    .build()

                return newPath
            }
        }
    }

    /**
     * Define all processable error cases that can occur during recalculation
     */
    enum class RoutingError {
        /**
         * Posted when routing failed while a network was available.
         */
        ROUTING_ERROR,
        /**
         * Posted when routing failed and no network was available.
         */
        ROUTING_ERROR_NO_NETWORK
    }

    /**
     * CLOSE and EDIT_TOUR come from saveTour; the other four come from exitWithAction.
     */
    enum class ExitAction {
        CLOSE,
        EDIT_TOUR,
        NAVIGATION,
        NAVIGATION_DISCARD,
        USE_AS_TEMPLATE,
        USE_AS_TEMPLATE_DISCARD
    }
    /**
     * getSnippetActions builds its lists from these values.
     */
    enum class SegmentAction {
        DELETE_SEGMENT_POINT,
        INSERT_SEGMENT_POINT,
        DELETE_SEGMENT,
        AS_NEXT_SEGMENT,
        SPLIT_SEGMENT,
        AS_START_SEGMENT,
        CREATE_WAYPOINT,
        EDIT_WAYPOINT,
        DELETE_WAYPOINT,
    }

    companion object {
        /**
         * Maps an index to one of the letters A-Z and a-z.
         */
        @JvmStatic
        fun letterFor(index: Int): String {
            // Character codes 65 to 90 are A to Z; codes 91 to 116 move up by 6 to 97 to 122, a to
            // z. Example: 0 gives A, 25 gives Z, 26 gives a, 51 gives z and 52 wraps to A.
            val code = abs(index) % 52 + 65
            return (if (code in 65..90) code else code + 6).toChar().toString()
        }
    }
}
